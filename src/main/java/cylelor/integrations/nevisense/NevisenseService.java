package cylelor.integrations.nevisense;

import cylelor.integrations.nevisense.exceptions.NevisenseException;
import cylelor.model.nevisense.NevisenseDevice;
import cylelor.model.patientimage.ImageGroup;

import java.io.File;

/**
 * Entry point for sending requests to devices and for starting and stopping their monitors. Files
 * reported by monitors come back through processOutgoingFile.
 */
public interface NevisenseService {
	/**
	 * Create and send an EIS request to a device
	 *
	 * @param device     connection that the EIS request should be sent to
	 * @param imageGroup image group the request is created for
	 * @throws NevisenseException
	 */
	void sendEisRequest(final NevisenseDevice device, final ImageGroup imageGroup) throws NevisenseException;

	/**
	 * (Re-)initialize device monitoring for all Nevisense devices
	 *
	 * @throws NevisenseException
	 */
	void monitorAllNevisenseDevices() throws NevisenseException;

	/**
	 * (Re-)initialize device monitoring for a single device
	 *
	 * @param device device connection that should be monitored
	 * @throws NevisenseException
	 */
	void monitorNevisenseDevice(final NevisenseDevice device) throws NevisenseException;

	/**
	 * Cease monitoring for a single device
	 *
	 * @param device device connection that should no longer be monitored
	 * @throws NevisenseException
	 */
	void stopNevisenseDeviceMonitor(final NevisenseDevice device) throws NevisenseException;

	/**
	 * Cease monitoring for the previously monitored nevisense devices
	 *
	 * @throws NevisenseException
	 */
	void stopAllNevisenseDeviceMonitors() throws NevisenseException;

	/**
	 * Either (re-)start or cease monitoring of Nevisense devices, depending on the param "enabled"
	 *
	 * @param enabled determines if intergration should start or cease monitoring
	 * @throws NevisenseException
	 */
	void applyIntegrationEnabled(boolean enabled) throws NevisenseException;

	/**
	 * to be called by NevisenseDeviceMonitors
	 *
	 * @param device monitor device connection
	 * @param file   file that was transmitted from NevisenseDevice
	 * @throws NevisenseException
	 */
	void processOutgoingFile(final NevisenseDevice device, final File file) throws NevisenseException;
}
