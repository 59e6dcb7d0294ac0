/*
 * Creates an FTP client for a device. It sets connect, control and data timeouts, connects, checks
 * the greeting reply, logs in, and switches to passive mode and binary transfers. On any failure
 * it closes the socket and rethrows the original exception, attaching any disconnect error as
 * suppressed. The caller owns the returned client and must disconnect it.
 */
package cylelor.integrations.nevisense;

import cylelor.integrations.nevisense.exceptions.NevisenseConnectionDeniedException;
import cylelor.integrations.nevisense.exceptions.NevisenseLoginFailedException;

import java.io.IOException;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public final class NevisenseFtpConnector {
	private static final int CONNECT_TIMEOUT_IN_MILLI_SECONDS = 10_000;
	private static final int CONTROL_TIMEOUT_IN_MILLI_SECONDS = 10_000;
	/* timeout for reading data connections */
	private static final Duration DATA_TIMEOUT = Duration.ofSeconds(30);

	private NevisenseFtpConnector() {
		// utility class
	}

	public static FTPClient connect(final String host, final int port, final String username, final String password) throws IOException {
		final FTPClient client = new FTPClient();
		client.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLI_SECONDS);
		client.setDefaultTimeout(CONTROL_TIMEOUT_IN_MILLI_SECONDS);
		client.setDataTimeout(DATA_TIMEOUT);
		try {
			client.connect(host, port);
			// The TCP connect can succeed while the server still rejects the session with a
			// negative reply code.
			if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
				throw new NevisenseConnectionDeniedException();
			}
			if (!client.login(username, password)) {
				throw new NevisenseLoginFailedException();
			}
			// In passive mode the client opens the data connections itself.
			client.enterLocalPassiveMode();
			// Binary type transfers files byte for byte, without ASCII line-ending conversion.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			return client;
		} catch (IOException | RuntimeException e) {
			if (client.isConnected()) {
				try {
					client.disconnect();
				} catch (IOException disconnectException) {
					e.addSuppressed(disconnectException);
				}
			}
			throw e;
		}
	}
}
