/*
 * The Spring Data repository for BackupShare rows, keyed by their UUID.
 */
package cylelor.repository.backupdata;

import cylelor.model.backupdata.BackupShare;
import cylelor.repository.BaseRepository;

public interface BackupShareRepository extends BaseRepository<BackupShare> {
}
