/*
 * An embedded street address whose columns live in the owning entity's table.
 */
package cylelor.model.common;

import javax.persistence.Embeddable;

import lombok.Getter;
import lombok.Setter;

@Embeddable
@Getter
@Setter
public class Address {

    private String line1;

    private String postalCode;

    private String city;
}
