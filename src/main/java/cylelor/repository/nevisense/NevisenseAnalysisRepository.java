/*
 * Spring Data repository for NevisenseAnalysis exported over REST under nevisenseAnalyses, adding
 * derived queries that return the analyses of one image group, optionally narrowed to an exact
 * examination date.
 */
package cylelor.repository.nevisense;

import cylelor.model.nevisense.NevisenseAnalysis;
import cylelor.model.patientimage.ImageGroup;
import cylelor.repository.BaseRepository;

import java.time.ZonedDateTime;
import java.util.List;

import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(collectionResourceRel = "nevisenseAnalyses", path = "nevisenseAnalyses")
public interface NevisenseAnalysisRepository extends BaseRepository<NevisenseAnalysis> {

    // -- search

    List<NevisenseAnalysis> findByImageGroup(ImageGroup imageGroup);

    List<NevisenseAnalysis> findByImageGroupAndExaminationDate(ImageGroup imageGroup, ZonedDateTime examinationDate);

}
