package cylelor.model.patient;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cylelor.model.common.Address;
import cylelor.model.common.BaseEntity;
import cylelor.model.common.Country;
import cylelor.model.common.Gender;
import cylelor.model.image.Avatar;
import cylelor.model.patientimage.ImageGroup;
import cylelor.utils.TextHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Formattable;
import java.util.Formatter;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.Valid;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.Generated;
import org.hibernate.annotations.GenerationTime;
import org.hibernate.annotations.SQLDelete;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.Where;

@Entity
@Access(AccessType.FIELD)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, isGetterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE)
@Where(clause = "deleted = 'false'")
// soft delete: rows are only flagged as deleted
@SQLDelete(sql = "UPDATE patient SET deleted = true WHERE identifier = ?")
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
public class Patient extends BaseEntity implements Formattable {

	public static final String REST_COLLECTION_RESOURCE_REL = "patients";
	public static final String REST_PATH = "patients";

	@Column(name = "short_identifier", unique = true, nullable = true)
	private String shortIdentifier;

	@Column(name = "external_patient_number")
	private String externalPatientNumber;

	@Column(name = "givenname", nullable = false)
	private String givenname; // firstname>vorname

	@Column(name = "surname", nullable = false)
	private String surname; // lastname>nachname

	@Column
	private String title; // titel

	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private Gender gender; // geschlecht

	@Column
	@Type(type = "date")
	private Date birthday; // geburtsdatum

	@Valid
	@Embedded
	private Address address; // straße (Plz,ort)

	@Valid
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private String phone_number;        // telefon

	@Valid
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private String cell_phone_number;    // handynummer

	@Valid
	private String email;

	@Valid
	private String note;

	@Valid
	@ManyToOne(fetch = FetchType.EAGER)
	private Avatar avatar;

	@Setter(AccessLevel.NONE)
	@OneToMany(mappedBy = "patient", fetch = FetchType.LAZY, cascade = {CascadeType.REMOVE})
	private List<ImageGroup> imageGroups;

	@Column(name = "created_at", nullable = false, insertable = false)
	private Date createdAt;

	@Column(name = "updated_at")
	private Date updatedAt;

	@Column(name = "last_viewed")
	private Date lastViewed;

	@JsonIgnore
	@Setter(AccessLevel.NONE)
	private int version;

	@ManyToOne
	@JoinColumn
	private Country country;

	@Column(name = "deleted")
	private boolean deleted;

	@Valid
	@Generated(value = GenerationTime.ALWAYS)
	@Column(name = "external_id")
	private Integer externalId;

	@JsonIgnore
	public String getGenderTranslated() {

		switch (getGender()) {
			case FEMALE:
				return "weiblich";
			case MALE:
				return "männlich";
			case UNKNOWN:
				return "unbekannt";
			default:
				return "";
		}
	}

	public Date getBirthday() {
		return birthday != null ? new Date(birthday.getTime()) : null;
	}

	public void setBirthday(final Date birthday) {
		this.birthday = birthday != null ? new Date(birthday.getTime()) : null;
	}

	public String getCellPhoneNumber() {
		return cell_phone_number;
	}

	public void setCellPhoneNumber(final String cellPhoneNumber) {
		this.cell_phone_number = cellPhoneNumber;
	}

	public String getPhoneNumber() {
		return phone_number;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.phone_number = phoneNumber;
	}

	public Date getCreatedAt() {
		return createdAt != null ? new Date(createdAt.getTime()) : null;
	}

	public void setCreatedAt(final Date createdAt) {
		this.createdAt = createdAt != null ? new Date(createdAt.getTime()) : null;
	}

	public Date getUpdatedAt() {
		return updatedAt != null ? new Date(updatedAt.getTime()) : null;
	}

	public void setUpdatedAt(final Date updatedAt) {
		this.updatedAt = updatedAt != null ? new Date(updatedAt.getTime()) : null;
	}

	public Date getLastViewed() {
		return lastViewed != null ? new Date(lastViewed.getTime()) : null;
	}

	public void setLastViewed(final Date last_viewed) {
		this.lastViewed = last_viewed != null ? new Date(last_viewed.getTime()) : null;
	}

	public int getVersion() {
		return version;
	}

	public void incrementVersion() {
		this.version++;

	}

	public Integer getExternalId() {
		return externalId;
	}

	public List<ImageGroup> getImageGroups() {
		return imageGroups;
	}

	public Patient addImageGroup(ImageGroup imageGroup) {

		if (imageGroups == null)
			imageGroups = new ArrayList<>();

		imageGroups.add(imageGroup);

		return this;
	}

	@Override
	public void formatTo(Formatter formatter, int flags, int width, int precision) {
		if (TextHelper.isNullOrEmpty(getExternalPatientNumber())) {
			formatter.format("%1$s_%2$s", getSurname(), getGivenname());
		} else {
			formatter.format("%3$s_%1$s_%2$s", getSurname(), getGivenname(), getExternalPatientNumber());
		}
	}

}
