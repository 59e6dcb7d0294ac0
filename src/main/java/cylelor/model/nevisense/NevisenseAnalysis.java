/*
 * Persistent record of one examination result tied to an image group, holding when and what kind
 * of examination was done, which device did it, and a pictogram file it owns. It is serialized to
 * JSON by its fields only, with getters ignored, and formats itself as a single identifier string
 * through Formattable.
 */
package cylelor.model.nevisense;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import cylelor.model.common.BaseEntity;
import cylelor.model.image.CubeFile;
import cylelor.model.patientimage.ImageGroup;

import java.time.ZonedDateTime;
import java.util.Formattable;
import java.util.Formatter;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.springframework.format.annotation.DateTimeFormat;

@Entity
@Access(AccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, isGetterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE)
@Table(name = "nevisense_analysis")
public class NevisenseAnalysis extends BaseEntity implements Formattable {

  /**
   * Both REST constants hold the same collection name.
   */
  public final static String REST_COLLECTION_RESOURCE_REL = "nevisenseAnalyses";

  public final static String REST_PATH = "nevisenseAnalyses";

  @Column(name = "examination_date")
  @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
  private ZonedDateTime examinationDate;
  @Column(name = "examination_type")
  private String examinationType;

  /**
   * The pictogram file belongs to this analysis alone: deleting the analysis deletes the file, and
   * replacing or clearing the reference removes the old file as an orphan.
   */
  @OneToOne(orphanRemoval = true, cascade = CascadeType.REMOVE)
  @JoinColumn(name = "pictogram_file_identifier")
  private CubeFile pictogramFile;

  /**
   * Many analyses can share one image group, and with no cascade declared, deleting an analysis
   * leaves the group untouched.
   */
  @ManyToOne
  @JoinColumn(name = "image_group_identifier")
  private ImageGroup imageGroup;

  @Column(name = "device_shorthand")
  private String deviceShorthand;
  @Column(name = "device_name")
  private String deviceName;

  /**
   * Ignores flags, width and precision and writes id, type and date joined by underscores, e.g.
   * "<id>_<type>_<date>" for a %s argument. The id and examination date must be set, since
   * toString is called on both, while a null type prints as null.
   */
  @Override
  public void formatTo(Formatter formatter, int flags, int width, int precision) {
    formatter.format("%1$s_%2$s_%3$s", getId().toString(), getExaminationType(), getExaminationDate().toString());
  }

  public ZonedDateTime getExaminationDate() {
    return examinationDate;
  }

  public void setExaminationDate(final ZonedDateTime examinationDate) {
    this.examinationDate = examinationDate;
  }

  public String getExaminationType() {
    return examinationType;
  }

  public void setExaminationType(final String examinationType) {
    this.examinationType = examinationType;
  }

  public CubeFile getPictogramFile() {
    return pictogramFile;
  }

  public void setPictogramFile(final CubeFile pictogramFile) {
    this.pictogramFile = pictogramFile;
  }

  public ImageGroup getImageGroup() {
    return imageGroup;
  }

  public void setImageGroup(final ImageGroup imageGroup) {
    this.imageGroup = imageGroup;
  }

  public String getDeviceShorthand() {
    return deviceShorthand;
  }

  public void setDeviceShorthand(final String deviceShorthand) {
    this.deviceShorthand = deviceShorthand;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public void setDeviceName(final String deviceName) {
    this.deviceName = deviceName;
  }
}
