/*
 * Repository for worklists with a derived lookup by alias, which can match several, and a JPQL
 * query for the single one flagged system default.
 */
package cylelor.repository.worklist;

import cylelor.model.worklist.Worklist;
import cylelor.repository.BaseRepository;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface WorklistRepository extends BaseRepository<Worklist> {

    List<Worklist> findByAlias(String alias);

    @Query("SELECT w FROM Worklist w WHERE w.systemDefault = true")
    Worklist getSystemDefaultWorklist();
}
