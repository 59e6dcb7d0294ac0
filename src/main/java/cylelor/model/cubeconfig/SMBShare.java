package cylelor.model.cubeconfig;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A network share of the appliance: the GDT in and out folders and the external image sources.
 */
@Entity
@Table(name = "smb_share")
@Getter
@Setter
public class SMBShare extends BaseEntity {

    @Enumerated(EnumType.STRING)
    private SMBType smbType;

    private boolean active;

    private String name;

    private String comment;
}
