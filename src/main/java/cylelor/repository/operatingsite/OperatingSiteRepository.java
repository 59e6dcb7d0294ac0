/*
 * Repository for operating sites that adds a JPQL lookup of the site flagged main, returned as a
 * single entity rather than a list.
 */
package cylelor.repository.operatingsite;

import cylelor.model.settings.OperatingSite;
import cylelor.repository.BaseRepository;

import org.springframework.data.jpa.repository.Query;

public interface OperatingSiteRepository extends BaseRepository<OperatingSite> {

    @Query("SELECT o FROM OperatingSite o WHERE o.main = true")
    OperatingSite getMainOperatingSite();
}
