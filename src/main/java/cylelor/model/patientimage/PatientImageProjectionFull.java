/*
 * Spring Data REST exposes this view under the name full. A response that uses it shows only the
 * values of these getters, each read from the PatientImage property of the same name.
 */
package cylelor.model.patientimage;

import cylelor.model.diagnoses.Diagnosis;
import cylelor.model.employee.Employee;
import cylelor.model.image.CubeFile;
import cylelor.model.image.ImageType;
import cylelor.model.tags.Tag;

import java.util.Date;
import java.util.List;

import org.springframework.data.rest.core.config.Projection;

/**
 * Excerpt of a patient image with all of its own data, used in collection responses.
 */
@Projection(name = "full", types = PatientImage.class)
public interface PatientImageProjectionFull {

    String getShortIdentifier();

    int getHeight();

    int getWidth();

    ImageType getImageType();

    CubeFile getFile();

    Date getCreatedAt();

    Employee getDoctor();

    String getDescription();

    PatientImageSeverity getSeverity();

    Integer getExternalId();

    String getLabId();

    List<Diagnosis> getDiagnoses();

    List<Tag> getTags();
}
