/*
 * Stores the name, endpoint URL, access key pair and password of a cloud backup target, with the
 * UUID key from BaseEntity.
 */
package cylelor.model.backupdata;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A backup target in a cloud storage.
 */
@Entity
@Table(name = "cloud_backup_repo")
@Getter
@Setter
public class CloudBackupRepo extends BaseEntity {

    private String name;

    private String url;

    private String keyId;

    private String secretAccessKey;

    private String pwd;
}
