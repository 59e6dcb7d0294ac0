/*
 * Repository for image attribute types, kept off Spring Data REST, with lookups by identifier or
 * by name.
 */
package cylelor.repository.patientimage;

import cylelor.model.patientimage.PatientImageAttributeType;
import cylelor.model.patientimage.PatientImageAttributeTypeName;
import cylelor.repository.BaseRepository;

import java.util.UUID;

import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(collectionResourceRel = "patientImageAttributeType", path = "patientImageAttributeType", exported = false)
public interface PatientImageAttributeTypeRepository extends BaseRepository<PatientImageAttributeType> {
    /**
     * Derived query that returns null when no row matches.
     */
    PatientImageAttributeType findByIdentifier(UUID identifier);

    PatientImageAttributeType findByName(PatientImageAttributeTypeName name);
}
