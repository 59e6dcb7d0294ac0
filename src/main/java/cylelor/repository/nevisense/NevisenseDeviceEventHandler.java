/*
 * Reacts to Spring Data REST writes of NevisenseDevice resources by starting or stopping device
 * monitoring through NevisenseService. Both create and save pass the current entity to the
 * monitor, and monitoring is stopped before a delete runs.
 */
package cylelor.repository.nevisense;

import cylelor.integrations.nevisense.NevisenseService;
import cylelor.model.nevisense.NevisenseDevice;

import org.springframework.data.rest.core.annotation.HandleAfterCreate;
import org.springframework.data.rest.core.annotation.HandleAfterDelete;
import org.springframework.data.rest.core.annotation.HandleAfterSave;
import org.springframework.data.rest.core.annotation.HandleBeforeDelete;
import org.springframework.data.rest.core.annotation.RepositoryEventHandler;

@RepositoryEventHandler
public class NevisenseDeviceEventHandler {

    private final NevisenseService nevisenseService;

    public NevisenseDeviceEventHandler(NevisenseService nevisenseService) {
        this.nevisenseService = nevisenseService;
    }

    @HandleAfterCreate
    public void handleAfterCreate(NevisenseDevice nevisenseDevice) {
        nevisenseService.monitorNevisenseDevice(nevisenseDevice);
    }

    @HandleAfterSave
    public void handleAfterSave(NevisenseDevice nevisenseDevice) {
        nevisenseService.monitorNevisenseDevice(nevisenseDevice);
    }

    @HandleBeforeDelete
    public void handleBeforeDelete(NevisenseDevice nevisenseDevice) {
        // Runs before deletion so the monitor is stopped while the device still exists; these
        // events fire only for requests through the REST endpoints, not for direct repository
        // calls.
        nevisenseService.stopNevisenseDeviceMonitor(nevisenseDevice);
    }

    @HandleAfterDelete
    public void handleAfterDelete(NevisenseDevice nevisenseDevice) {
        // nothing to do after delete
    }

}
