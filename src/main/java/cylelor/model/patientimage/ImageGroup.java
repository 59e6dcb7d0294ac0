package cylelor.model.patientimage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import cylelor.model.common.BaseEntity;
import cylelor.model.nevisense.NevisenseAnalysis;
import cylelor.model.patient.Patient;

import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Where;

/**
 * A lesion or body site of a patient that groups its images. A group may be the child of another
 * group. Deleting one only flags its row as deleted.
 */
@Entity
@Access(AccessType.FIELD)
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@Table(name = "image_group")
@Where(clause = "deleted = 'false'")
@SQLDelete(sql = "UPDATE image_group SET deleted = true WHERE identifier = ?")
@Getter
@Setter
public class ImageGroup extends BaseEntity {

    @Column(name = "short_identifier", unique = true)
    private String shortIdentifier;

    private String description;

    private Integer externalId;

    private Integer groupSeverity;

    private Integer userFacingLesionNumber;

    private Double x;

    private Double y;

    private Date lastDate;

    private Date lastImageModification;

    private boolean deleted;

    // patient and parent are null where they are deleted, as the lists of deleted rows show
    @ManyToOne
    @JoinColumn(nullable = false)
    @NotFound(action = NotFoundAction.IGNORE)
    private Patient patient;

    @ManyToOne
    @JoinColumn
    @NotFound(action = NotFoundAction.IGNORE)
    private ImageGroup parentImageGroup;

    @OneToMany(mappedBy = "parentImageGroup")
    private Set<ImageGroup> childImageGroups;

    @OneToMany(mappedBy = "imageGroup")
    private Set<PatientImage> patientImages;

    @OneToMany(mappedBy = "imageGroup")
    private Set<NevisenseAnalysis> nevisenseAnalyses;
}
