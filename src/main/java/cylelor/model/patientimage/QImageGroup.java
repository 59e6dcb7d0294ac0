/*
 * Gives a Querydsl path type for ImageGroup: an instance stands for an ImageGroup in a query, and
 * its fields are typed paths for building predicates and projections such as
 * imageGroup.deleted.isFalse(). The static imageGroup instance is the usual root variable. Every
 * constructor ends in the three-argument one, which builds the nested parentImageGroup and patient
 * paths only when the PathInits allow it. All other fields are created eagerly for each instance.
 */
package cylelor.model.patientimage;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.SetPath;
import com.querydsl.core.types.dsl.StringPath;

import cylelor.model.common.QBaseEntity;
import cylelor.model.nevisense.NevisenseAnalysis;
import cylelor.model.nevisense.QNevisenseAnalysis;
import cylelor.model.patient.QPatient;

import java.util.Date;
import java.util.UUID;

/**
 * QImageGroup is a Querydsl query type for ImageGroup
 */
public class QImageGroup extends EntityPathBase<ImageGroup> {

    private static final long serialVersionUID = 19033909L;

    /**
     * DIRECT2 lets a root build nested entity paths two levels deep. For example,
     * imageGroup.parentImageGroup.parentImageGroup exists, but its own parentImageGroup and
     * patient are null, so going any deeper needs an explicit join or a new root.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    public static final QImageGroup imageGroup = new QImageGroup("imageGroup");

    /**
     * Paths for fields declared on the base entity are reached through _super; identifier is
     * copied from it so it can be used directly.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    /**
     * Collection paths are plain SetPaths; in queries their elements are reached through any() or
     * a join, not by field access.
     */
    public final SetPath<ImageGroup, QImageGroup> childImageGroups = this.<ImageGroup, QImageGroup>createSet("childImageGroups", ImageGroup.class, QImageGroup.class, PathInits.DIRECT2);

    public final BooleanPath deleted = createBoolean("deleted");

    public final StringPath description = createString("description");

    public final NumberPath<Integer> externalId = createNumber("externalId", Integer.class);

    public final NumberPath<Integer> groupSeverity = createNumber("groupSeverity", Integer.class);

    //inherited
    public final ComparablePath<UUID> identifier = _super.identifier;

    public final DateTimePath<Date> lastDate = createDateTime("lastDate", Date.class);

    public final DateTimePath<Date> lastImageModification = createDateTime("lastImageModification", Date.class);

    public final SetPath<NevisenseAnalysis, QNevisenseAnalysis> nevisenseAnalyses = this.<NevisenseAnalysis, QNevisenseAnalysis>createSet("nevisenseAnalyses", NevisenseAnalysis.class, QNevisenseAnalysis.class, PathInits.DIRECT2);

    public final QImageGroup parentImageGroup;

    public final QPatient patient;

    public final SetPath<PatientImage, QPatientImage> patientImages = this.<PatientImage, QPatientImage>createSet("patientImages", PatientImage.class, QPatientImage.class, PathInits.DIRECT2);

    public final StringPath shortIdentifier = createString("shortIdentifier");

    public final NumberPath<Integer> userFacingLesionNumber = createNumber("userFacingLesionNumber", Integer.class);

    public final NumberPath<Double> x = createNumber("x", Double.class);

    public final NumberPath<Double> y = createNumber("y", Double.class);

    public QImageGroup(String variable) {
        this(ImageGroup.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    /**
     * Takes the type from the given path and lets PathInits.getFor choose the inits from its
     * metadata, so a root variable gets INITS.
     */
    public QImageGroup(Path<? extends ImageGroup> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QImageGroup(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QImageGroup(PathMetadata metadata, PathInits inits) {
        this(ImageGroup.class, metadata, inits);
    }

    public QImageGroup(Class<? extends ImageGroup> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // forProperty gives each nested path metadata that sits under this one, and inits.get
        // hands the narrower inits down one level. This is how the depth limit is enforced.
        this.parentImageGroup = inits.isInitialized("parentImageGroup") ? new QImageGroup(forProperty("parentImageGroup"), inits.get("parentImageGroup")) : null;
        this.patient = inits.isInitialized("patient") ? new QPatient(forProperty("patient"), inits.get("patient")) : null;
    }

}
