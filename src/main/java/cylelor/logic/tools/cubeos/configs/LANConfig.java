/*
 * Holds the wired network address sent to the configuration daemon.
 */
package cylelor.logic.tools.cubeos.configs;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LANConfig {

    private String address;
}
