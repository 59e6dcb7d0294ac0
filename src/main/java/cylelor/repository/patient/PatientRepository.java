/*
 * Spring Data repository for Patient, exported over REST at patients, with JPQL and native queries
 * for lookup by id, surname, combined name, external number, name plus birthday and short
 * identifier. Two methods are hidden from REST. The combined-name search builds its LIKE pattern
 * inside the database from the constants declared here.
 */
package cylelor.repository.patient;

import cylelor.model.patient.Patient;
import cylelor.repository.BaseRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.transaction.Transactional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.data.rest.core.annotation.RestResource;
import org.springframework.format.annotation.DateTimeFormat;

@RepositoryRestResource(collectionResourceRel = "patients", path = "patients")
public interface PatientRepository extends BaseRepository<Patient> {

    static final public String dbFirstLastName = "CONCAT(LOWER(p.givenname), ' ', LOWER(p.surname))";

    static final public String dbLastFirstName = "CONCAT(LOWER(p.surname), ' ', LOWER(p.givenname))";

    static final public String allowedLetters = "a-zäöüßàâçéèêëîïôûùüÿñæœ";

    //Reduziert den Suchnamen auf die ersten beiden Wörter als LIKE-Muster 'wort1% wort2%'
    static final public String cleanName = "REGEXP_REPLACE(" +
            "LOWER(:name), '[^" + allowedLetters + "]*" + //Kein Buchstabe am Anfang
            "((^|\\s)(" +   // ^|\\s -> Anfang oder neues Wort
            "[" + allowedLetters + "]*" + //Das erste Wort
            "))[^" + allowedLetters + "]*" + //Kein Buchstabe bis zum 2. Teil
            "((^|\\s)([" + allowedLetters + "]*))" + //Das zweite Wort
            ".*', '\\3% \\6%')";

    /**
     * Maps the generic id lookup onto the identifier property, so the UUID passed in is compared
     * with p.identifier.
     */
    @Override
    @Query("SELECT p FROM Patient p WHERE p.identifier = :id")
    Optional<Patient> findById(@Param("id") UUID id);

    @Override
    @Query("SELECT p FROM Patient p")
    Page<Patient> findAll(Pageable pageable);

    @Query("SELECT p FROM Patient p")
    List<Patient> listPatients();


    @Query("SELECT p FROM Patient p WHERE LOWER(p.surname) LIKE '%' || LOWER(:name) || '%'")
    Page<Patient> findBySurname(@Param("name") String name, Pageable pageable);

    /**
     * cleanName turns the search text into a pattern of its first two words: 'Anna Schmidt' lowers
     * to 'anna schmidt' and becomes 'anna% schmidt%'. Testing that pattern against both 'givenname
     * surname' and 'surname givenname' lets either order match, so searching 'schmidt anna' finds
     * the same patient.
     */
    @Query("SELECT p FROM Patient p WHERE " +
            "((" + dbFirstLastName + " like " + cleanName + ") OR " +
            "(" + dbLastFirstName + " like " + cleanName + "))")
    Page<Patient> find(@Param("name") String name, Pageable pageable);

    /**
     * Returns null when nothing matches; Spring Data throws IncorrectResultSizeDataAccessException
     * if more than one patient shares the number.
     */
    @Query("SELECT p FROM Patient p WHERE p.externalPatientNumber = :extnumber")
    Patient findByExternalPatientNumber(@Param("extnumber") String externalPatientNumber);

    @RestResource(exported = false)
    @Query(value = "SELECT * FROM patient p WHERE p.external_patient_number = :extnumber", nativeQuery = true)
    Patient findByExternalPatientNumberNative(@Param("extnumber") String externalPatientNumber);

    /**
     * Names match as case-insensitive substrings but birthday must be equal; over REST the date
     * parameter is parsed as ISO yyyy-MM-dd.
     */
    @Query("SELECT p FROM Patient p WHERE LOWER(p.givenname) LIKE '%' || LOWER(:givenname) || '%' "
            + "AND LOWER(p.surname) LIKE '%' || LOWER(:surname) || '%' AND p.birthday = :birthday")
    List<Patient> findByGivennameAndSurnameAndBirthday(@Param("givenname") String givenname,
                                                       @Param("surname") String surname,
                                                       @Param("birthday") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) Date birthday);

    @RestResource(exported = false)
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query(value = "DELETE FROM patient", nativeQuery = true)
    void cleanup();

    @Query(value = "SELECT * FROM patient WHERE deleted=true", nativeQuery = true)
    List<Patient> findAllDeletedPatients();

    Patient findByShortIdentifier(String shortIdentifier);


}
