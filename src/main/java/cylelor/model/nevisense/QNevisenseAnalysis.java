/*
 * Querydsl query type for the analysis entity. Its paths let predicates and ordering be written
 * against the entity's fields. Its two references, image group and pictogram file, become nested
 * query types whose creation depends on the PathInits passed in.
 */
package cylelor.model.nevisense;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.PathInits;
import com.querydsl.core.types.dsl.StringPath;

import cylelor.model.common.QBaseEntity;
import cylelor.model.image.QCubeFile;
import cylelor.model.patientimage.QImageGroup;

import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * QNevisenseAnalysis is a Querydsl query type for NevisenseAnalysis
 */
public class QNevisenseAnalysis extends EntityPathBase<NevisenseAnalysis> {

    private static final long serialVersionUID = -963067089L;

    /**
     * DIRECT2 builds direct references two levels deep, so the default instance's imageGroup and
     * that group's own direct references are ready without extra setup.
     */
    private static final PathInits INITS = PathInits.DIRECT2;

    /**
     * Shared default instance, the usual starting point for queries on this entity.
     */
    public static final QNevisenseAnalysis nevisenseAnalysis = new QNevisenseAnalysis("nevisenseAnalysis");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final StringPath deviceName = createString("deviceName");

    public final StringPath deviceShorthand = createString("deviceShorthand");

    public final DateTimePath<ZonedDateTime> examinationDate = createDateTime("examinationDate", ZonedDateTime.class);

    public final StringPath examinationType = createString("examinationType");

    //inherited
    public final ComparablePath<UUID> identifier = _super.identifier;

    public final QImageGroup imageGroup;

    public final QCubeFile pictogramFile;

    public QNevisenseAnalysis(String variable) {
        this(NevisenseAnalysis.class, PathMetadataFactory.forVariable(variable), INITS);
    }

    public QNevisenseAnalysis(Path<? extends NevisenseAnalysis> path) {
        this(path.getType(), path.getMetadata(), PathInits.getFor(path.getMetadata(), INITS));
    }

    public QNevisenseAnalysis(PathMetadata metadata) {
        this(metadata, PathInits.getFor(metadata, INITS));
    }

    public QNevisenseAnalysis(PathMetadata metadata, PathInits inits) {
        this(NevisenseAnalysis.class, metadata, inits);
    }

    /**
     * Every other constructor ends here. A reference whose init is not requested stays null, so a
     * path built with narrower inits cannot navigate into it.
     */
    public QNevisenseAnalysis(Class<? extends NevisenseAnalysis> type, PathMetadata metadata, PathInits inits) {
        super(type, metadata, inits);
        this.imageGroup = inits.isInitialized("imageGroup") ? new QImageGroup(forProperty("imageGroup"), inits.get("imageGroup")) : null;
        this.pictogramFile = inits.isInitialized("pictogramFile") ? new QCubeFile(forProperty("pictogramFile")) : null;
    }

}
