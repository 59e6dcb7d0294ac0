/*
 * Querydsl query type for PatientImage, where each public field is a typed path naming one entity
 * property, used to build type-checked predicates and orderings. Scalar and collection paths are
 * created as the fields initialize. The to-one paths doctor, file, imageGroup and severity are
 * built only in the last constructor, which every other constructor delegates to. Each is built
 * only when the given PathInits marks that property as initialized, and otherwise stays null.
 */
package cylelor.model.patientimage;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.EnumPath;
import com.querydsl.core.types.dsl.ListPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import cylelor.model.common.QBaseEntity;
import cylelor.model.diagnoses.Diagnosis;
import cylelor.model.diagnoses.QDiagnosis;
import cylelor.model.employee.QEmployee;
import cylelor.model.image.ImageType;
import cylelor.model.image.QCubeFile;
import cylelor.model.tags.QTag;
import cylelor.model.tags.Tag;

import java.util.Date;
import java.util.UUID;

/**
 * QPatientImage is a Querydsl query type for PatientImage
 */
public class QPatientImage extends EntityPathBase<PatientImage> {

    private static final long serialVersionUID = -675001753L;

    /**
     * DIRECT2 makes a root instance pre-build its associations and their own direct associations,
     * so a path one property below patientImage.doctor works without constructing anything by
     * hand.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared root bound to the query variable name patientImage; a query needing two aliases of
     * this entity creates a second instance with another name.
     */
    public static final QPatientImage patientImage = new QPatientImage("patientImage");

    /**
     * Paths declared on the base entity; identifier below reuses the one held by _super, so both
     * refer to the same path object.
     */
    public final QBaseEntity _super = new QBaseEntity(this);

    //inherited
    public final DateTimePath<Date> createdAt = createDateTime("createdAt", Date.class);

    //inherited
    public final BooleanPath deleted = createBoolean("deleted");

    public final StringPath description = createString("description");

    /**
     * Element paths of this list are QDiagnosis instances built with DIRECT2 inits, for use with
     * any() or joins over diagnoses.
     */
    public final ListPath<Diagnosis, QDiagnosis> diagnoses = this.<Diagnosis, QDiagnosis>createList("diagnoses", Diagnosis.class, QDiagnosis.class, PathInits.DIRECT2);

    public final QEmployee doctor;

    public final NumberPath<Integer> externalId = createNumber("externalId", Integer.class);

    public final QCubeFile file;

    public final NumberPath<Integer> height = createNumber("height", Integer.class);

    //inherited
    public final ComparablePath<UUID> identifier = _super.identifier;

    public final ListPath<PatientImageAttribute, QPatientImageAttribute> imageAttributes = this.<PatientImageAttribute, QPatientImageAttribute>createList("imageAttributes", PatientImageAttribute.class, QPatientImageAttribute.class, PathInits.DIRECT2);

    public final QImageGroup imageGroup;

    public final ListPath<ImagePosition, QImagePosition> imagePositions = this.<ImagePosition, QImagePosition>createList("imagePositions", ImagePosition.class, QImagePosition.class, PathInits.DIRECT2);

    public final EnumPath<ImageType> imageType = createEnum("imageType", ImageType.class);

    public final StringPath labId = createString("labId");

    public final QPatientImageSeverity severity;

    public final StringPath shortIdentifier = createString("shortIdentifier");

    public final ListPath<Tag, QTag> tags = this.<Tag, QTag>createList("tags", Tag.class, QTag.class, PathInits.DIRECT2);

    public final NumberPath<Integer> width = createNumber("width", Integer.class);

    public QPatientImage(String variable) {
        this(PatientImage.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QPatientImage(Path<? extends PatientImage> path) {
        // Reuses the type and metadata of an existing path and derives inits from INITS according
        // to where that metadata sits, as when this type is nested under another.
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QPatientImage(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QPatientImage(PathMetadata metadata, PathInits inits) {
        this(PatientImage.class, metadata, inits);
    }

    public QPatientImage(Class<? extends PatientImage> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        // doctor and imageGroup receive the sub-inits for their property, so their own
        // associations are pre-built one level further, while file and severity take only the
        // path. A skipped association stays null, and dereferencing it while writing a query
        // throws NullPointerException.
        this.doctor = inits.isInitialized("doctor") ? new QEmployee(forProperty("doctor"), inits.get("doctor")) : null;
        this.file = inits.isInitialized("file") ? new QCubeFile(forProperty("file")) : null;
        this.imageGroup = inits.isInitialized("imageGroup") ? new QImageGroup(forProperty("imageGroup"), inits.get("imageGroup")) : null;
        this.severity = inits.isInitialized("severity") ? new QPatientImageSeverity(forProperty("severity")) : null;
    }

}
