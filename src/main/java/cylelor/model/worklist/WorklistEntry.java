package cylelor.model.worklist;

import cylelor.model.common.BaseEntity;
import cylelor.model.patient.Patient;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

/**
 * A patient on a worklist for one day, at position pos. Done entries follow the open ones.
 */
@Entity
@Table(name = "worklist_entry")
@Getter
@Setter
public class WorklistEntry extends BaseEntity {

    @Temporal(TemporalType.DATE)
    private Date day;

    @ManyToOne
    @JoinColumn(nullable = false)
    private Patient patient;

    @ManyToOne
    @JoinColumn(nullable = false)
    private Worklist worklist;

    private Integer pos;

    private boolean done;
}
