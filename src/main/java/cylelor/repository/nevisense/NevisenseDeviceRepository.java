/*
 * Exposes NevisenseDevice CRUD over REST under nevisenseDevices; writes through these endpoints
 * trigger the monitoring calls in NevisenseDeviceEventHandler.
 */
package cylelor.repository.nevisense;

import cylelor.model.nevisense.NevisenseDevice;
import cylelor.repository.BaseRepository;

import org.springframework.data.rest.core.annotation.RepositoryRestResource;

@RepositoryRestResource(collectionResourceRel = "nevisenseDevices", path = "nevisenseDevices")
public interface NevisenseDeviceRepository extends BaseRepository<NevisenseDevice> {

}
