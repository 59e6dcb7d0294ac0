/*
 * A tag entity holding one name, listed with the patient images it labels.
 */
package cylelor.model.tags;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Tag extends BaseEntity {

    private String name;
}
