/*
 * Holds the JPA static metamodel for PatientImage: one typed attribute handle and one matching
 * name constant for each of its persistent fields, for use in Criteria queries. The JPA provider
 * fills in the volatile handles when the persistence unit starts, and until then they are null.
 * Attributes shared with other entities, such as the identifier, come from BaseEntity_.
 */
package cylelor.model.patientimage;

import cylelor.model.common.BaseEntity_;
import cylelor.model.diagnoses.Diagnosis;
import cylelor.model.employee.Employee;
import cylelor.model.image.CubeFile;
import cylelor.model.image.ImageType;
import cylelor.model.tags.Tag;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PatientImage.class)
public abstract class PatientImage_ extends BaseEntity_ {

    /**
     * Single-valued fields and many-to-one references, such as severity, use SingularAttribute.
     */
    public static volatile SingularAttribute<PatientImage, PatientImageSeverity> severity;

    public static volatile SingularAttribute<PatientImage, String> description;

    public static volatile SingularAttribute<PatientImage, ImageGroup> imageGroup;

    public static volatile SingularAttribute<PatientImage, Integer> externalId;

    /**
     * List-typed entity fields appear as ListAttribute, so Criteria joins treat them as lists
     * rather than as plain collections.
     */
    public static volatile ListAttribute<PatientImage, Diagnosis> diagnoses;

    public static volatile ListAttribute<PatientImage, ImagePosition> imagePositions;

    public static volatile ListAttribute<PatientImage, Tag> tags;

    public static volatile SingularAttribute<PatientImage, Employee> doctor;

    public static volatile SingularAttribute<PatientImage, Date> createdAt;

    public static volatile SingularAttribute<PatientImage, CubeFile> file;

    public static volatile SingularAttribute<PatientImage, Boolean> deleted;

    public static volatile SingularAttribute<PatientImage, String> shortIdentifier;

    public static volatile ListAttribute<PatientImage, PatientImageAttribute> imageAttributes;

    public static volatile SingularAttribute<PatientImage, String> labId;

    /**
     * The entity stores width and height as primitive int, but the metamodel reports them with the
     * Integer wrapper type.
     */
    public static volatile SingularAttribute<PatientImage, Integer> width;

    public static volatile SingularAttribute<PatientImage, ImageType> imageType;

    public static volatile SingularAttribute<PatientImage, Integer> height;

    /**
     * These names must match the attribute fields exactly, because string-based paths find the
     * attribute by name.
     */
    public static final String SEVERITY = "severity";

    public static final String DESCRIPTION = "description";

    public static final String IMAGE_GROUP = "imageGroup";

    public static final String EXTERNAL_ID = "externalId";

    public static final String DIAGNOSES = "diagnoses";

    public static final String IMAGE_POSITIONS = "imagePositions";

    public static final String TAGS = "tags";

    public static final String DOCTOR = "doctor";

    public static final String CREATED_AT = "createdAt";

    public static final String FILE = "file";

    public static final String DELETED = "deleted";

    public static final String SHORT_IDENTIFIER = "shortIdentifier";

    public static final String IMAGE_ATTRIBUTES = "imageAttributes";

    public static final String LAB_ID = "labId";

    public static final String WIDTH = "width";

    public static final String IMAGE_TYPE = "imageType";

    public static final String HEIGHT = "height";

}
