package cylelor.model.backupdata;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A backup target on a local disk.
 */
@Entity
@Table(name = "disk_repo")
@Getter
@Setter
public class DiskRepo extends BaseEntity {

    private String name;

    private String backupmedium;
}
