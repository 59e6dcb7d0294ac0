/*
 * An attribute type entity whose name is stored as the enum constant's text, so reordering the
 * enum does not change stored rows.
 */
package cylelor.model.patientimage;

import cylelor.model.common.BaseEntity;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "patient_image_attribute_type")
@Getter
@Setter
public class PatientImageAttributeType extends BaseEntity {

    @Enumerated(EnumType.STRING)
    private PatientImageAttributeTypeName name;
}
