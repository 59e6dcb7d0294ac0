/*
 * Repository for BackupScheduler entities; it declares no queries beyond BaseRepository.
 */
package cylelor.repository.cubeconfig;

import cylelor.model.cubeconfig.BackupScheduler;
import cylelor.repository.BaseRepository;

public interface BackupSchedulerRepository extends BaseRepository<BackupScheduler> {
}
