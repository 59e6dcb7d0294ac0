package cylelor.integrations.nevisense;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.nevisense.exceptions.NevisenseException;
import cylelor.model.nevisense.NevisenseDevice;

/**
 * Handles a record read from a device; the device argument says which connection it came from.
 */
public interface NevisenseDatensatzProcessor {
	/**
	 * @param device  device connection that the GDT-Datensatz originates from
	 * @param eisData GDT-Datensatz
	 * @throws NevisenseException
	 */
	void processDatensatzFromDevice(final NevisenseDevice device, final GDTDatensatz eisData) throws NevisenseException;
}
