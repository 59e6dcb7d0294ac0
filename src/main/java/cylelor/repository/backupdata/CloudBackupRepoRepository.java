/*
 * Repository for CloudBackupRepo entities; it declares no queries beyond BaseRepository.
 */
package cylelor.repository.backupdata;

import cylelor.model.backupdata.CloudBackupRepo;
import cylelor.repository.BaseRepository;

public interface CloudBackupRepoRepository extends BaseRepository<CloudBackupRepo> {
}
