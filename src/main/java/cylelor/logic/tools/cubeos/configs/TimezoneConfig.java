/*
 * Holds the timezone name sent to the configuration daemon.
 */
package cylelor.logic.tools.cubeos.configs;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TimezoneConfig {

    private String timezone;
}
