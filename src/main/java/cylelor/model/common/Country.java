/*
 * A country entity holding only its inherited UUID key.
 */
package cylelor.model.common;

import javax.persistence.Entity;

@Entity
public class Country extends BaseEntity {
}
