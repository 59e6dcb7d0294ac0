/*
 * Exposes one POST endpoint that asks the Nevisense integration to send an EIS request for a
 * device and an image group. Spring Data's domain class conversion turns the path id into a
 * NevisenseDevice, and imagegroupId is looked up in ImageGroupRepository. Both are then handed to
 * NevisenseService.
 */
package cylelor.controller.nevisense;

import cylelor.integrations.nevisense.NevisenseService;
import cylelor.model.nevisense.NevisenseDevice;
import cylelor.model.patientimage.ImageGroup;
import cylelor.repository.patientimage.ImageGroupRepository;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.rest.webmvc.RepositoryRestController;
import org.springframework.hateoas.server.ExposesResourceFor;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@RepositoryRestController
@ExposesResourceFor(NevisenseDevice.class)
public class NevisenseDeviceController {
    private static final Logger logger = LoggerFactory.getLogger(NevisenseDeviceController.class);

    private final ImageGroupRepository imageGroupRepository;
    private final NevisenseService nevisenseService;

    public NevisenseDeviceController(ImageGroupRepository imageGroupRepository, NevisenseService nevisenseService) {
        this.imageGroupRepository = imageGroupRepository;
        this.nevisenseService = nevisenseService;
    }

    /**
     * Answers 404 only when no device is bound. A successful call answers 204 with no body,
     * whatever the service did.
     */
    @RequestMapping(value = "/nevisenseDevices/{nevisenseDeviceId}/order", method = RequestMethod.POST, produces = "application/hal+json")
    @ResponseBody
    public ResponseEntity<Void> order(@PathVariable(value = "nevisenseDeviceId", required = false) NevisenseDevice device, @RequestParam(value = "imagegroupId", required = true) UUID imageGroupId) {

        // The path id is resolved to an entity before this method runs; an id with no matching
        // device arrives here as null.
        if (device == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        // An unknown imagegroupId is not rejected: it becomes null here and is passed to the
        // service unchanged.
        final ImageGroup imageGroup = imageGroupRepository.findById(imageGroupId).orElse(null);

        nevisenseService.sendEisRequest(device, imageGroup);

        return new ResponseEntity<>(HttpStatus.NO_CONTENT);
    }

}
