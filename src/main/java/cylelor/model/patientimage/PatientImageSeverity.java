/*
 * A severity entity in the table patient_image_severity, holding only its UUID key.
 */
package cylelor.model.patientimage;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "patient_image_severity")
public class PatientImageSeverity extends BaseEntity {
}
