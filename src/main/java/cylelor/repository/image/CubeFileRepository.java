/*
 * Repository for CubeFile entities; it declares no queries beyond BaseRepository.
 */
package cylelor.repository.image;

import cylelor.model.image.CubeFile;
import cylelor.repository.BaseRepository;

public interface CubeFileRepository extends BaseRepository<CubeFile> {
}
