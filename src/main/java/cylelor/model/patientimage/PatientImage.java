/*
 * Maps one row of patient_image as a JPA entity that belongs to an ImageGroup and holds its file,
 * size, type, doctor and severity, along with ordered lists of attributes, diagnoses, tags and
 * positions. Lombok supplies the private fields, the accessors, the no-arg constructor JPA needs
 * and a builder. Built or newly made instances leave the lists null, so the add methods create
 * each list on first use. Images sort by creation time, then by id.
 */
package cylelor.model.patientimage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import cylelor.model.common.BaseEntity;
import cylelor.model.diagnoses.Diagnosis;
import cylelor.model.employee.Employee;
import cylelor.model.image.CubeFile;
import cylelor.model.image.ImageType;
import cylelor.model.tags.Tag;
import cylelor.repository.image.Imageable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.validation.Valid;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.SQLDeleteAll;
import org.hibernate.annotations.SortNatural;
import org.hibernate.annotations.Where;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@Entity
@Access(AccessType.FIELD)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@Table(name = "patient_image")
@Where(clause = "deleted = 'false'")
@SQLDeleteAll(sql = "UPDATE patient_image SET deleted = true, external_id = null WHERE identifier = ?")
@SuperBuilder
@NoArgsConstructor
public class PatientImage extends BaseEntity implements Imageable, Comparable<PatientImage> {

    public static final String REST_COLLECTION_RESOURCE_REL = "patientImages";
    public static final String REST_PATH = "patientImages";

    @Column(name = "short_identifier", unique = true, nullable = true)
    String shortIdentifier;

    @Valid
    int height;

    @Valid
    int width;

    @Valid
    @Column(name = "image_type", nullable = false)
    @Enumerated(EnumType.STRING)
    ImageType imageType;

    @Valid
    @OneToOne
    CubeFile file;

    @Column(name = "created_at", nullable = false)
    Date createdAt;

    @Valid
    @ManyToOne
    @JoinColumn
    Employee doctor;

    @Valid
    @Column(name = "description")
    String description;

    // read-only from outside; entries are added through addImageAttribute
    @Valid
    @SortNatural
    @OneToMany(mappedBy = "patientImage")
    @LazyCollection(LazyCollectionOption.FALSE)
    @Setter(AccessLevel.NONE)
    List<PatientImageAttribute> imageAttributes;

    /**
     * With NotFoundAction.IGNORE, a join column that points at a missing group loads as a null
     * imageGroup instead of throwing.
     */
    @ManyToOne
    @JoinColumn(name = "image_group_identifier", nullable = false)
    @NotFound(action = NotFoundAction.IGNORE)
    ImageGroup imageGroup;

    @Valid
    @ManyToOne
    @JoinColumn(name = "severity_identifier", nullable = true)
    PatientImageSeverity severity;

    @Column(name = "deleted")
    boolean deleted;

    @Column(name = "external_id")
    Integer externalId;

    @Valid
    @Column(name = "lab_id")
    String labId;

    /**
     * The ordering column in the join table stores each list position, so diagnoses reload in the
     * order they were added. EAGER fetching loads them together with the image.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @OrderColumn(name = "ordering")
    @JoinTable(name = "patient_image_diagnosis",
            joinColumns = @JoinColumn(name = "patient_image_identifier"),
            inverseJoinColumns = @JoinColumn(name = "diagnosis_identifier"))
    List<Diagnosis> diagnoses;

    @OneToMany(fetch = FetchType.EAGER)
    @OrderColumn(name = "ordering")
    @JoinTable(name = "patient_image_tags",
            joinColumns = @JoinColumn(name = "patient_image_identifier"),
            inverseJoinColumns = @JoinColumn(name = "tag_identifier"))
    List<Tag> tags;

    @OneToMany(mappedBy = "patientImage")
    List<ImagePosition> imagePositions;

    /**
     * Returns a copy, so callers can't change the stored timestamp through the returned Date; the
     * setter copies the incoming value for the same reason.
     */
    public Date getCreatedAt() {
        return createdAt != null ? new Date(createdAt.getTime()) : null;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt != null ? new Date(createdAt.getTime()) : null;
    }

    /**
     * Joins the patient, group and image external ids with dashes. For example, patient 12, group
     * 3 and image 7 give "12-3-7". A null group, patient or patient id makes the chained calls
     * throw, and a null group or image id prints as "null".
     */
    public String getFullExternalId() {
        return this.getImageGroup().getPatient().getExternalId().toString() +
                "-" + this.getImageGroup().getExternalId() +
                "-" + this.externalId;
    }

    /**
     * Appends the attribute without setting its back-reference. The mapping is owned by
     * patientImage on PatientImageAttribute, so that side decides what gets stored.
     */
    public PatientImage addImageAttribute(PatientImageAttribute attr) {
        if(imageAttributes == null) {
            imageAttributes = new ArrayList<>();
        }
        imageAttributes.add(attr);
        return this;
    }

    public PatientImage addDiagnosis(Diagnosis diag) {
        if(diagnoses == null) {
            diagnoses = new ArrayList<>();
        }
        diagnoses.add(diag);
        return this;
    }

    public PatientImage addTag(Tag tag) {
        if(tags == null) {
            tags = new ArrayList<>();
        }
        tags.add(tag);
        return this;
    }

    public PatientImage addImagePosition(ImagePosition pos) {
        if(imagePositions == null) {
            imagePositions = new ArrayList<>();
        }
        imagePositions.add(pos);
        return this;
    }


    /**
     * Orders by createdAt and breaks ties by id. An equal image gives 0. A null other, or another
     * image with no date, puts this one after it, so undated images sort before dated ones. Two
     * images with the same createdAt are ordered by comparing their ids.
     */
    @Override
    public int compareTo(final PatientImage o) {
        if (this.equals(o)) {
            return 0;
        } else if (o == null || o.getCreatedAt() == null) {
            return 1;
        } else if (this.getCreatedAt() == null) {
            return -1;
        }
        final int n = this.getCreatedAt().compareTo(o.getCreatedAt());
        if (n == 0) {
            return this.getId().compareTo(o.getId());
        }
        return n;
    }
}
