/*
 * Signals a record whose analysis already exists; the processor catches it and logs it instead of
 * failing.
 */
package cylelor.integrations.nevisense.exceptions;

public class NevisenseDatensatzAlreadyProcessedException extends NevisenseException {

	public NevisenseDatensatzAlreadyProcessedException(String message) {
		super(message);
	}

	public NevisenseDatensatzAlreadyProcessedException(Exception e) {
		super(e);
	}
}
