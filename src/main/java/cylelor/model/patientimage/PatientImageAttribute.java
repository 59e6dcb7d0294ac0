/*
 * An attribute entity tied to one patient image through the column patient_image_identifier, and
 * one image can have many attributes.
 */
package cylelor.model.patientimage;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "patient_image_attribute")
@Getter
@Setter
public class PatientImageAttribute extends BaseEntity {

    @ManyToOne
    @JoinColumn(name = "patient_image_identifier")
    private PatientImage patientImage;
}
