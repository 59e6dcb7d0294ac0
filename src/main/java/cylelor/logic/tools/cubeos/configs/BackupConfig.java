/*
 * Wraps the list of scheduled backups, and the list starts empty rather than null.
 */
package cylelor.logic.tools.cubeos.configs;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BackupConfig {

    private List<SingleBackupConfiguration> singleBackupConfigs = new ArrayList<>();
}
