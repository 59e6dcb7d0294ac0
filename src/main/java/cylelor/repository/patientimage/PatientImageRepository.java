/*
 * Spring Data JPA repository for patient images, exported under "patientImages" with the full
 * projection as the excerpt in collection responses. Lookups reach an image through its image
 * group and that group's patient, by entity identifiers, by tag or diagnosis, by description text
 * or by the three-level chain of external ids. Several of the search methods are hidden from REST.
 */
package cylelor.repository.patientimage;

import cylelor.model.diagnoses.Diagnosis;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.patientimage.PatientImage;
import cylelor.model.patientimage.PatientImageProjectionFull;
import cylelor.model.tags.Tag;
import cylelor.repository.BaseRepository;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.UUID;

import javax.transaction.Transactional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.data.rest.core.annotation.RestResource;

@RepositoryRestResource(collectionResourceRel = "patientImages", path = "patientImages", excerptProjection = PatientImageProjectionFull.class)
public interface PatientImageRepository extends BaseRepository<PatientImage> {
    @Override
    <S extends PatientImage> S save(S patientImage);
    
    @Override
    @Query("SELECT pi FROM PatientImage pi WHERE pi.identifier = :id")
    Optional<PatientImage> findById(@Param("id") UUID id);

    @Override
    @Query("SELECT pi FROM PatientImage pi")
    Page<PatientImage> findAll(Pageable pageable);

    /**
     * Native SQL that reads soft-deleted rows directly by the deleted column.
     */
    @Query(value = "SELECT * FROM patient_image WHERE deleted=true", nativeQuery = true)
    List<PatientImage> findAllDeletedPatientImages();

    /**
     * Group membership comes from the image_group_patient_image link table rather than the
     * imageGroup association used by the JPQL queries.
     */
    @Query(value = "SELECT * FROM patient_image WHERE deleted=true AND identifier IN (SELECT patient_image_identifier FROM image_group_patient_image WHERE image_group_identifier = :imageGroup)", nativeQuery = true)
    List<PatientImage> findAllDeletedPatientImagesByImageGroup(@Param("imageGroup") ImageGroup imageGroup);

    /**
     * Case-insensitive substring match (PostgreSQL ilike) against a search view; for description
     * "mole", both "Mole on back" and "small mole" match.
     */
    @RestResource(exported = false)
    @Query(value="SELECT * FROM patient_image_search_view WHERE image_description ilike %:description%", nativeQuery = true)
    Page<PatientImage> findPIByDescription(@Param("description") String description, Pageable pageable);

    /**
     * Distinct keeps an image that has several of the given diagnoses from appearing once per
     * match.
     */
    @RestResource(exported = false)
    Page<PatientImage> findDistinctByDiagnosesIn(Collection<Diagnosis> diagnoses, Pageable pageable);

    /**
     * Same as the diagnosis search, matching on any of the given tags.
     */
    @RestResource(exported = false)
    Page<PatientImage> findDistinctByTagsIn(Collection<Tag> tags, Pageable pageable);

    /**
     * Only images of the group that carry a tag named exactly print; results are collected into a
     * SortedSet, so their order follows that set rather than the query.
     */
    @RestResource(exported = false)
    @Query("SELECT pi FROM PatientImage pi JOIN pi.tags t WHERE pi.imageGroup=:ig AND t.name='print'")
    SortedSet<PatientImage> findTaggedByImageGroup(@Param("ig") ImageGroup ig);

    /**
     * The image's imageGroup is joined to ImageGroup by identifier to reach the patient; the ANY
     * subquery keeps images whose tags include the given tag identifier.
     */
    @Query("SELECT pi FROM PatientImage pi JOIN ImageGroup ig ON ig.identifier = pi.imageGroup WHERE ig.patient.identifier = :patientId " +
            "  AND :tagId = ANY (SELECT tag.identifier FROM pi.tags tag)")
    List<PatientImage> findByPatientAndTag(@Param ("patientId") UUID patientId, @Param("tagId") UUID tagId);

    /**
     * Walks from image to group to patient and matches the patient's externalId.
     */
    @RestResource(exported = false)
    @Query("SELECT pi FROM PatientImage pi JOIN ImageGroup ig ON ig.identifier = pi.imageGroup JOIN Patient p ON p.identifier = ig.patient WHERE p.externalId = :patientExternalId")
    Page<PatientImage> findPIByPatientExternalId(@Param("patientExternalId") final int patientExternalId, final Pageable pageable);

    /**
     * Adds the group's externalId, so an image is addressed by patient and group together.
     */
    @RestResource(exported = false)
    @Query("SELECT pi FROM PatientImage pi JOIN ImageGroup ig ON ig.identifier = pi.imageGroup JOIN Patient p ON p.identifier = ig.patient " +
            "WHERE p.externalId = :patientExternalId AND ig.externalId = :imageGroupExternalId")
    Page<PatientImage> findPIByPatientAndImageGroupExternalId(@Param("patientExternalId") final int patientExternalId,
                                                              @Param("imageGroupExternalId") final int imageGroupExternalId,
                                                              Pageable pageable);

    /**
     * Full three-part external address; the group and image external ids are only compared within
     * this chain, never on their own.
     */
    @RestResource(exported = false)
    @Query("SELECT pi FROM PatientImage pi JOIN ImageGroup ig ON ig.identifier = pi.imageGroup JOIN Patient p ON p.identifier = ig.patient " +
            "WHERE p.externalId = :patientExternalId AND ig.externalId = :imageGroupExternalId AND pi.externalId = :patientImageExternalId")
    Page<PatientImage> findPIByFullExternalId(@Param("patientExternalId") final int patientExternalId,
                                              @Param("imageGroupExternalId") final int imageGroupExternalId,
                                              @Param("patientImageExternalId") final int patientImageExternalId,
                                              Pageable pageable);

    /**
     * Deletes every patient_image row with native SQL and then clears the persistence context; not
     * exported over REST.
     */
    @RestResource(exported = false)
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query(value="DELETE FROM patient_image", nativeQuery = true)
    void cleanup();

    /**
     * Finds a {@link PatientImage}.
     *
     * @param shortIdentifier must not be {@literal null}.
     * @return the entity with the given short identifier or {@literal null} if none found
     */
    PatientImage findByShortIdentifier(String shortIdentifier);

}
