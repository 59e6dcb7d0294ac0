/*
 * An employee entity linked to one operating site through a foreign key column with the default
 * join name; the link may be null.
 */
package cylelor.model.employee;

import cylelor.model.common.BaseEntity;
import cylelor.model.settings.OperatingSite;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class Employee extends BaseEntity {

    @ManyToOne
    @JoinColumn
    private OperatingSite operatingSite;
}
