/*
 * An avatar entity holding only its inherited UUID key.
 */
package cylelor.model.image;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;

@Entity
public class Avatar extends BaseEntity {
}
