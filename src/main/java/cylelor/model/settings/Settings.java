package cylelor.model.settings;

import cylelor.model.common.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

/**
 * One stored server setting: its name and its value in string form.
 */
@Entity
@Getter
@Setter
public class Settings extends BaseEntity {

    @Column(nullable = false, unique = true)
    @Enumerated(EnumType.STRING)
    private ServerSettings name;

    private String value;
}
