package cylelor.model.cubeconfig;

import cylelor.model.common.BaseEntity;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * When a backup runs: the time of day and the weekdays, and the id of its disk, share or cloud
 * target.
 */
@Entity
@Table(name = "backup_scheduler")
@Getter
@Setter
public class BackupScheduler extends BaseEntity {

    private boolean active;

    private String backupTime;

    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean sunday;

    private UUID target;
}
