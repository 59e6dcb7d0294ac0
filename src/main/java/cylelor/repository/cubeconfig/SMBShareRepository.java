/*
 * Repository for SMB shares, adding one derived query that lists all shares of a given SMBType.
 */
package cylelor.repository.cubeconfig;

import cylelor.model.cubeconfig.SMBShare;
import cylelor.model.cubeconfig.SMBType;
import cylelor.repository.BaseRepository;

import java.util.List;

public interface SMBShareRepository extends BaseRepository<SMBShare> {

    List<SMBShare> findBySmbType(SMBType smbType);
}
