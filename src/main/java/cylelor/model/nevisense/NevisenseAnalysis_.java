/*
 * JPA static metamodel for the analysis entity, giving typed attribute handles for criteria
 * queries plus the same property names as string constants.
 */
package cylelor.model.nevisense;

import cylelor.model.common.BaseEntity_;
import cylelor.model.image.CubeFile;
import cylelor.model.patientimage.ImageGroup;

import java.time.ZonedDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(NevisenseAnalysis.class)
public abstract class NevisenseAnalysis_ extends BaseEntity_ {

  /**
   * The persistence provider fills these volatile fields when it starts; before that they are
   * null, while the string constants below need no startup.
   */
  public static volatile SingularAttribute<NevisenseAnalysis, CubeFile> pictogramFile;
  public static volatile SingularAttribute<NevisenseAnalysis, ZonedDateTime> examinationDate;
  public static volatile SingularAttribute<NevisenseAnalysis, ImageGroup> imageGroup;
  public static volatile SingularAttribute<NevisenseAnalysis, String> deviceShorthand;
  public static volatile SingularAttribute<NevisenseAnalysis, String> examinationType;
  public static volatile SingularAttribute<NevisenseAnalysis, String> deviceName;

  /**
   * Each constant equals the entity field name, so it can be used wherever a property name is
   * taken as text, such as sorting.
   */
  public static final String PICTOGRAM_FILE = "pictogramFile";
  public static final String EXAMINATION_DATE = "examinationDate";
  public static final String IMAGE_GROUP = "imageGroup";
  public static final String DEVICE_SHORTHAND = "deviceShorthand";
  public static final String EXAMINATION_TYPE = "examinationType";
  public static final String DEVICE_NAME = "deviceName";

}
