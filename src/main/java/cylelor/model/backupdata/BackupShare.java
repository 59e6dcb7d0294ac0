package cylelor.model.backupdata;

import cylelor.model.common.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A backup target on a network share.
 */
@Entity
@Table(name = "backup_share")
@Getter
@Setter
public class BackupShare extends BaseEntity {

    private String name;

    private String url;

    // "user" is a reserved word in SQL
    @Column(name = "user_name")
    private String user;

    private String pwd;
}
