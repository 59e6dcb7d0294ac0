package cylelor.model.worklist;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A list of patients to examine per day. An incoming GDT request picks the worklist whose alias
 * matches its test ident, else the system default.
 */
@Entity
@Getter
@Setter
public class Worklist extends BaseEntity {

    private String name;

    private String alias;

    private boolean systemDefault;
}
