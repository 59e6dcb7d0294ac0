/*
 * Describes one scheduled backup as config.yml holds it: the time, one flag per weekday and one
 * nested object for each kind of target.
 */
package cylelor.logic.tools.cubeos.configs;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One scheduled backup: time, weekdays and its target, which is a disk, a network share or a
 * cloud repository.
 */
@Getter
@Setter
public class SingleBackupConfiguration {

    public enum Weekday {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    private boolean active;
    /**
     * Kept as the string from the config, with no format checked here.
     */
    private String backuptime;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;
    /**
     * The weekdays in the form older config files list them.
     */
    private List<Weekday> day;
    private UUID target;
    private CloudRepoType cloudtarget;
    private BackupShareType networktarget;
    private DiskType disktarget;

    /**
     * The all-args constructors let callers build a target in one expression, and the no-args
     * constructors let Jackson create it when parsing.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CloudRepoType {
        private String url;
        private String keyId;
        private String secretAccessKey;
        private String pwd;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BackupShareType {
        private String url;
        private String user;
        private String pwd;
        private boolean active;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DiskType {
        private String backupmedium;
    }
}
