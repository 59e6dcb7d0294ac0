/*
 * Holds the on or off flag for SSH access.
 */
package cylelor.logic.tools.cubeos.configs;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SSHConfig {

    private boolean active;
}
