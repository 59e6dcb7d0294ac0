/*
 * NevisenseException with a fixed message saying the FTP server refused the connection.
 */
package cylelor.integrations.nevisense.exceptions;

public class NevisenseConnectionDeniedException extends NevisenseException {

	public NevisenseConnectionDeniedException() {
		super("connection denied by ftp server");
	}
}
