package cylelor.integrations.nevisense;

import cylelor.integrations.nevisense.exceptions.NevisenseException;
import cylelor.model.patientimage.ImageGroup;

/**
 * Builds the outgoing GDT record for one image group; failures are reported through the declared
 * exception.
 */
public interface NevisenseDatensatzFactory {
	/**
	 * @param imageGroup image group the request is created for
	 * @return GDT-Datensatz for EIS request
	 * @throws NevisenseException
	 */
	GDTDatensatzNevisenseTestRequest createDatensatzForEisRequest(ImageGroup imageGroup) throws NevisenseException;
}
