package cylelor.logic.tools.cubeos.configs;

import cylelor.logic.tools.cubeos.CubeOSRequestType;

import java.util.Calendar;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * The appliance's configuration, as config.yml holds it and as it is sent to the configuration
 * daemon. A request carries only the sections it changes.
 */
@Getter
@Setter
public class CubeOSConfig {

    private UUID id;
    private Calendar generated;
    private CubeOSRequestType type;

    private LANConfig lanConfig;
    private WirelessLANConfig wirelessLANConfig;
    private SSHConfig sshConfig;
    private SMBConfig smbConfig;
    private BackupConfig backupConfig;
    private TimezoneConfig timezoneConfig;
}
