/*
 * Holds the JPA static metamodel for the ImageGroup entity: one typed attribute handle per
 * persistent field, for building Criteria queries with type-checked property references, plus a
 * String constant per field that carries the same name for string-based APIs. The volatile
 * attribute fields start out null and are filled in by the JPA provider when the persistence unit
 * starts, so static code that runs earlier can't read them. Attributes declared on the base
 * entity, such as the identifier, come from BaseEntity_.
 */
package cylelor.model.patientimage;

import cylelor.model.common.BaseEntity_;
import cylelor.model.nevisense.NevisenseAnalysis;
import cylelor.model.patient.Patient;

import java.util.Date;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ImageGroup.class)
public abstract class ImageGroup_ extends BaseEntity_ {

    /**
     * Set-valued associations use SetAttribute, while plain values and single references use
     * SingularAttribute; each type argument has to match the type of the entity's field.
     */
    public static volatile SetAttribute<ImageGroup, NevisenseAnalysis> nevisenseAnalyses;

    public static volatile SingularAttribute<ImageGroup, String> description;

    public static volatile SingularAttribute<ImageGroup, Integer> externalId;

    public static volatile SingularAttribute<ImageGroup, Integer> groupSeverity;

    public static volatile SetAttribute<ImageGroup, PatientImage> patientImages;

    public static volatile SingularAttribute<ImageGroup, ImageGroup> parentImageGroup;

    public static volatile SingularAttribute<ImageGroup, Integer> userFacingLesionNumber;

    public static volatile SingularAttribute<ImageGroup, Boolean> deleted;

    public static volatile SingularAttribute<ImageGroup, String> shortIdentifier;

    public static volatile SingularAttribute<ImageGroup, Patient> patient;

    public static volatile SingularAttribute<ImageGroup, Double> x;

    public static volatile SingularAttribute<ImageGroup, Double> y;

    public static volatile SingularAttribute<ImageGroup, Date> lastImageModification;

    public static volatile SetAttribute<ImageGroup, ImageGroup> childImageGroups;

    public static volatile SingularAttribute<ImageGroup, Date> lastDate;

    /**
     * Each constant must stay equal to the name of its attribute field, because string-based
     * lookups find the attribute by this text.
     */
    public static final String NEVISENSE_ANALYSES = "nevisenseAnalyses";

    public static final String DESCRIPTION = "description";

    public static final String EXTERNAL_ID = "externalId";

    public static final String GROUP_SEVERITY = "groupSeverity";

    public static final String PATIENT_IMAGES = "patientImages";

    public static final String PARENT_IMAGE_GROUP = "parentImageGroup";

    public static final String USER_FACING_LESION_NUMBER = "userFacingLesionNumber";

    public static final String DELETED = "deleted";

    public static final String SHORT_IDENTIFIER = "shortIdentifier";

    public static final String PATIENT = "patient";

    public static final String X = "x";

    public static final String Y = "y";

    public static final String LAST_IMAGE_MODIFICATION = "lastImageModification";

    public static final String CHILD_IMAGE_GROUPS = "childImageGroups";

    public static final String LAST_DATE = "lastDate";

}
