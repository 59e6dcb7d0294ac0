/*
 * Describes the persisted attributes of Patient for type-checked JPA criteria queries. The
 * persistence provider fills the static attribute fields at startup, and the string constants give
 * the same names for APIs that take plain strings. Inherited attributes come from BaseEntity_.
 */
package cylelor.model.patient;

import cylelor.model.common.Address;
import cylelor.model.common.BaseEntity_;
import cylelor.model.common.Country;
import cylelor.model.common.Gender;
import cylelor.model.image.Avatar;
import cylelor.model.patientimage.ImageGroup;

import java.util.Date;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Patient.class)
public abstract class Patient_ extends BaseEntity_ {

	/**
	 * These fields stay null until the persistence unit is initialized, and volatile makes the
	 * values the provider writes visible to other threads.
	 */
	public static volatile SingularAttribute<Patient, Date> birthday;
	public static volatile SingularAttribute<Patient, String> note;
	public static volatile SingularAttribute<Patient, Date> lastViewed;
	public static volatile SingularAttribute<Patient, Country> country;
	public static volatile SingularAttribute<Patient, Address> address;
	public static volatile SingularAttribute<Patient, Gender> gender;
	/**
	 * Named after the entity field rather than its getter, because Patient uses field access, so
	 * queries must use cell_phone_number, not cellPhoneNumber.
	 */
	public static volatile SingularAttribute<Patient, String> cell_phone_number;
	public static volatile SingularAttribute<Patient, Integer> externalId;
	public static volatile SingularAttribute<Patient, Avatar> avatar;
	public static volatile SingularAttribute<Patient, String> title;
	/**
	 * The entity's int field appears boxed as Integer, because attribute types are generic.
	 */
	public static volatile SingularAttribute<Patient, Integer> version;
	public static volatile SingularAttribute<Patient, String> externalPatientNumber;
	public static volatile SingularAttribute<Patient, Date> createdAt;
	public static volatile SingularAttribute<Patient, Boolean> deleted;
	public static volatile SingularAttribute<Patient, String> shortIdentifier;
	public static volatile SingularAttribute<Patient, String> givenname;
	public static volatile SingularAttribute<Patient, String> surname;
	public static volatile SingularAttribute<Patient, String> phone_number;
	public static volatile SingularAttribute<Patient, String> email;
	/**
	 * imageGroups is a one-to-many collection, so it is a ListAttribute that can be joined rather
	 * than a SingularAttribute.
	 */
	public static volatile ListAttribute<Patient, ImageGroup> imageGroups;
	public static volatile SingularAttribute<Patient, Date> updatedAt;

	/**
	 * Each constant repeats the name of the attribute field above it, so renaming an entity field
	 * means changing both.
	 */
	public static final String BIRTHDAY = "birthday";
	public static final String NOTE = "note";
	public static final String LAST_VIEWED = "lastViewed";
	public static final String COUNTRY = "country";
	public static final String ADDRESS = "address";
	public static final String GENDER = "gender";
	public static final String CELL_PHONE_NUMBER = "cell_phone_number";
	public static final String EXTERNAL_ID = "externalId";
	public static final String AVATAR = "avatar";
	public static final String TITLE = "title";
	public static final String VERSION = "version";
	public static final String EXTERNAL_PATIENT_NUMBER = "externalPatientNumber";
	public static final String CREATED_AT = "createdAt";
	public static final String DELETED = "deleted";
	public static final String SHORT_IDENTIFIER = "shortIdentifier";
	public static final String GIVENNAME = "givenname";
	public static final String SURNAME = "surname";
	public static final String PHONE_NUMBER = "phone_number";
	public static final String EMAIL = "email";
	public static final String IMAGE_GROUPS = "imageGroups";
	public static final String UPDATED_AT = "updatedAt";

}
