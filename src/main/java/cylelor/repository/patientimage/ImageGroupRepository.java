/*
 * Spring Data JPA repository for image groups, exported over Spring Data REST under "imagegroups".
 * Most lookups add subqueries that keep only groups whose patient, and parent when one is set,
 * also come back from a plain entity query, while the native queries read the image_group table
 * directly. The paged queries return leaf groups (those no other group names as parent) for one
 * patient and differ only in sort or filter; the counts and the lesion-number maximum also work
 * per patient.
 */
package cylelor.repository.patientimage;

import cylelor.model.patient.Patient;
import cylelor.model.patientimage.ImageGroup;
import cylelor.repository.BaseRepository;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.data.rest.core.annotation.RepositoryRestResource;
import org.springframework.data.rest.core.annotation.RestResource;
import org.springframework.transaction.annotation.Transactional;

/**
 * Methods not marked exported = false appear as REST search endpoints next to the collection
 * resource.
 */
@RepositoryRestResource(collectionResourceRel = "imagegroups", path = "imagegroups")
public interface ImageGroupRepository extends BaseRepository<ImageGroup> {
    @Override
    <S extends ImageGroup> S save(S imageGroup);
    
    @Override
    @Query("SELECT ig FROM ImageGroup ig WHERE ig.identifier = :id AND ig.patient IN (SELECT p FROM Patient p) AND (ig.parentImageGroup IN (SELECT ig FROM ImageGroup ig) OR ig.parentImageGroup IS NULL)")
    Optional<ImageGroup> findById(@Param("id") UUID id);

    @Override
    @Query("SELECT ig FROM ImageGroup ig WHERE ig.patient IN (SELECT p FROM Patient p) AND (ig.parentImageGroup IN (SELECT ig FROM ImageGroup ig) OR ig.parentImageGroup IS NULL)")
    Page<ImageGroup> findAll(Pageable pageable);

    @Query("SELECT ig FROM ImageGroup ig WHERE ig.patient = :patient AND ig.patient IN (SELECT p FROM Patient p) AND ig.parentImageGroup IS NULL")
    List<ImageGroup> findByPatient(@Param("patient") Patient patient);

    /**
     * Equality on :parent means a null parent is compared as NULL and matches no row, so root
     * groups are not found through this method.
     */
    @Query("SELECT ig FROM ImageGroup ig WHERE ig.patient = :patient AND ig.x = :x AND ig.y = :y AND ig.parentImageGroup = :parent AND ig.patient IN (SELECT p FROM Patient p) AND (ig.parentImageGroup IN (SELECT ig FROM ImageGroup ig) OR ig.parentImageGroup IS NULL)")
    List<ImageGroup> findByPatientAndXAndYAndParentImageGroup(@Param("patient") Patient patient, @Param("x") Double x,
                                                              @Param("y") Double y, @Param("parent") ImageGroup parent);

    /**
     * Native SQL, so only the deleted column decides the result; the entity subqueries used by the
     * other lookups are not applied.
     */
    @Query(value = "SELECT * FROM image_group WHERE deleted=true", nativeQuery = true)
    List<ImageGroup> findAllDeletedImageGroups();

    /**
     * NOT EXISTS keeps only groups that are no group's parent; the identifier sort breaks ties
     * between equal dates so page boundaries stay stable.
     */
    @Query("SELECT ig FROM ImageGroup ig WHERE NOT EXISTS (SELECT imagegroup FROM ImageGroup imagegroup WHERE imagegroup.parentImageGroup=ig) AND ig.patient=:patient ORDER BY ig.lastDate DESC, ig.identifier")
    Page<ImageGroup> findPageByPatientDate(@Param("patient") Patient patient, Pageable pageable);

    /**
     * Same leaf selection and order as findPageByPatientDate, limited to groups whose
     * groupSeverity equals 4.
     */
    @Query("SELECT ig FROM ImageGroup ig WHERE NOT EXISTS (SELECT imagegroup FROM ImageGroup imagegroup WHERE imagegroup.parentImageGroup=ig) AND ig.patient=:patient AND ig.groupSeverity=4 ORDER BY ig.lastDate DESC, ig.identifier")
    Page<ImageGroup> findPageByPatientDateRemoved(@Param("patient") Patient patient, Pageable pageable);

    /**
     * Highest groupSeverity first, with identifier again breaking ties.
     */
    @Query("SELECT ig FROM ImageGroup ig WHERE NOT EXISTS (SELECT imagegroup FROM ImageGroup imagegroup WHERE imagegroup.parentImageGroup=ig) AND ig.patient=:patient ORDER BY ig.groupSeverity DESC, ig.identifier")
    Page<ImageGroup> findPageByPatientSeverity(@Param("patient") Patient patient, Pageable pageable);

    /**
     * Hidden from REST; the caller supplies the sort, and only root groups (no parent) are
     * returned.
     */
    @RestResource(exported = false)
    @Query("SELECT ig FROM ImageGroup ig WHERE ig.patient = :patient AND ig.parentImageGroup IS NULL AND ig.patient IN (SELECT p FROM Patient p)")
    List<ImageGroup> findAllByPatientAndParentImageGroupIsNull(@Param("patient") Patient p, Sort sort);

    @Query("SELECT COUNT(ig) FROM ImageGroup ig WHERE ig.patient=:patient")
    long countIGs(@Param("patient") Patient p);

    /**
     * Counts only root groups, whereas countIGs counts every group of the patient, children
     * included.
     */
    @Query("SELECT COUNT(ig) FROM ImageGroup ig WHERE ig.patient=:patient AND ig.parentImageGroup IS NULL")
    long countNonChildIGs(@Param("patient") Patient p);

    /**
     * Removes every row of image_group with native SQL; clearAutomatically empties the persistence
     * context afterwards so entities loaded earlier are not served from it.
     */
    @RestResource(exported = false)
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query(value="DELETE FROM image_group", nativeQuery = true)
    void cleanup();

    /**
     * Finds a {@link ImageGroup}.
     *
     * @param shortIdentifier must not be {@literal null}.
     * @return the entity with the given short identifier or {@literal null} if none found
     */
    ImageGroup findByShortIdentifier(String shortIdentifier);

    /**
     * MAX over no rows yields null, so a patient with no non-deleted groups gets null rather than
     * 0.
     */
    @Query("SELECT MAX(ig.userFacingLesionNumber) FROM ImageGroup ig WHERE ig.patient = :patient AND ig.deleted = false")
    Integer getMaxUserFacingLesionNumber(@Param("patient") Patient patient);
}
