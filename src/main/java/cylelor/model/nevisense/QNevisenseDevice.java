/*
 * Querydsl query type for the device entity, exposing one path per field plus the inherited
 * identifier, for building typed predicates and ordering.
 */
package cylelor.model.nevisense;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.PathMetadata;
import com.querydsl.core.types.PathMetadataFactory;
import com.querydsl.core.types.dsl.ComparablePath;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import cylelor.model.common.QBaseEntity;

import java.util.UUID;

/**
 * QNevisenseDevice is a Querydsl query type for NevisenseDevice
 */
public class QNevisenseDevice extends EntityPathBase<NevisenseDevice> {

    private static final long serialVersionUID = -476993687L;

    /**
     * Shared default instance for writing queries on devices.
     */
    public static final QNevisenseDevice nevisenseDevice = new QNevisenseDevice("nevisenseDevice");

    public final QBaseEntity _super = new QBaseEntity(this);

    public final StringPath hostname = createString("hostname");

    //inherited
    public final ComparablePath<UUID> identifier = _super.identifier;

    public final StringPath incomingPath = createString("incomingPath");

    public final StringPath name = createString("name");

    public final StringPath outgoingPath = createString("outgoingPath");

    public final StringPath password = createString("password");

    /**
     * port is a numeric path, so it supports comparisons such as greater-than, which the string
     * paths do not.
     */
    public final NumberPath<Integer> port = createNumber("port", Integer.class);

    public final StringPath shorthand = createString("shorthand");

    public final StringPath username = createString("username");

    /**
     * The device has no entity references, so no PathInits are needed and every constructor passes
     * straight to the base class.
     */
    public QNevisenseDevice(String variable) {
        super(NevisenseDevice.class, PathMetadataFactory.forVariable(variable));
    }

    public QNevisenseDevice(Path<? extends NevisenseDevice> path) {
        super(path.getType(), path.getMetadata());
    }

    public QNevisenseDevice(PathMetadata metadata) {
        super(NevisenseDevice.class, metadata);
    }

}
