/*
 * Repository for DiskRepo entities; it declares no queries beyond BaseRepository.
 */
package cylelor.repository.backupdata;

import cylelor.model.backupdata.DiskRepo;
import cylelor.repository.BaseRepository;

public interface DiskBackupRepoRepository extends BaseRepository<DiskRepo> {
}
