/*
 * Gives every entity a generated UUID key that is stored in the column identifier and read only
 * through getId.
 */
package cylelor.model.common;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Common base of all entities: a UUID primary key in the column identifier.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@SuperBuilder
@NoArgsConstructor
public abstract class BaseEntity {

    @Id
    @GeneratedValue
    @Column(name = "identifier", nullable = false, updatable = false)
    private UUID identifier;

    /**
     * Exposed as id rather than identifier, so bean-based code sees a property named id; with no
     * setter, only the persistence provider fills the key.
     */
    public UUID getId() {
        return identifier;
    }
}
