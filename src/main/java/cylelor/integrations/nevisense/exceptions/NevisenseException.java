/*
 * Unchecked base exception for this integration; the wrapping constructor keeps the cause and
 * names its class.
 */
package cylelor.integrations.nevisense.exceptions;

public class NevisenseException extends RuntimeException {

	public NevisenseException(String message) {
		super(message);
	}

	public NevisenseException(Exception e) {
		super("encountered exception of type " + e.getClass().getName(), e);
	}
}
