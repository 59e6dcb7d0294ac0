package cylelor.model.common;

import java.util.UUID;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for BaseEntity, filled by the persistence provider at startup.
 */
@StaticMetamodel(BaseEntity.class)
public abstract class BaseEntity_ {

    public static volatile SingularAttribute<BaseEntity, UUID> identifier;

    public static final String IDENTIFIER = "identifier";

}
