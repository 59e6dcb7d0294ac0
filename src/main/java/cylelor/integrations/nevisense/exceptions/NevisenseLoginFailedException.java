/*
 * NevisenseException with a fixed message saying login to the FTP server failed.
 */
package cylelor.integrations.nevisense.exceptions;

public class NevisenseLoginFailedException extends NevisenseException {

	public NevisenseLoginFailedException() {
		super("login failed for ftp server");
	}
}
