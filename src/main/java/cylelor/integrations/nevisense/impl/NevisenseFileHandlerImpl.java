/*
 * Performs single FTP operations against a Nevisense device: it uploads a local file, downloads a
 * remote file into a local one, and deletes a remote file. Each public method checks its arguments
 * and then calls a matching do method. That method opens its own connection through
 * NevisenseFtpConnector, performs one operation, logs out on success and disconnects in all cases.
 * No connection or other state is kept between calls, and any exception reaches callers as
 * NevisenseException.
 */
package cylelor.integrations.nevisense.impl;

import cylelor.integrations.nevisense.NevisenseFileHandler;
import cylelor.integrations.nevisense.NevisenseFtpConnector;
import cylelor.integrations.nevisense.exceptions.NevisenseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandles;

import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NevisenseFileHandlerImpl implements NevisenseFileHandler {

	private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	@Override
	public void uploadFile(String host, int port, String username, String password, File file, String remoteFilePath)
			throws NevisenseException {
		LOG.info("Uploading file {} to {}:{}{}", file, host, port, remoteFilePath);
		try {
			if (host == null || host.isEmpty()) {
				throw new IllegalArgumentException("host must not be null or empty");
			}
			if (port <= 0) {
				throw new IllegalArgumentException("port must be a positive integer");
			}
			if (username == null || username.isEmpty()) {
				throw new IllegalArgumentException("username must not be null or empty");
			}
			if (password == null || password.isEmpty()) {
				throw new IllegalArgumentException("password must not be null or empty");
			}
			if (file == null || !file.exists() || !file.isFile()) {
				throw new IllegalArgumentException("file must be a valid existing file");
			}
			if (remoteFilePath == null || remoteFilePath.isEmpty()) {
				throw new IllegalArgumentException("remoteFilePath must not be null or empty");
			}
			doUploadFile(host, port, username, password, file, remoteFilePath);
		} catch (NevisenseException e) {
			throw e;
		} catch (Exception e) {
			throw new NevisenseException(e);
		}
	}

	protected void doUploadFile(String host, int port, String username, String password, File file,
			String remoteFilePath) throws Exception {
		// If connect throws, no client exists yet and the finally below never runs.
		FTPClient client = NevisenseFtpConnector.connect(host, port, username, password);
		try (FileInputStream fis = new FileInputStream(file)) {
			// storeFile reports failure by returning false rather than throwing, so the result
			// must be checked. On failure logout is skipped and only disconnect runs.
			if (!client.storeFile(remoteFilePath, fis)) {
				throw new NevisenseException("failed to upload file: " + remoteFilePath);
			}
			client.logout();
		} finally {
			client.disconnect();
		}
	}

	@Override
	public void downloadFile(String host, int port, String username, String password, File file, String remoteFilePath)
			throws NevisenseException {
		LOG.info("Downloading remote file {}:{}{} to localfile {}", host, port, remoteFilePath, file);
		try {
			if (host == null || host.isEmpty()) {
				throw new IllegalArgumentException("host must not be null or empty");
			}
			if (port <= 0) {
				throw new IllegalArgumentException("port must be a positive integer");
			}
			if (username == null || username.isEmpty()) {
				throw new IllegalArgumentException("username must not be null or empty");
			}
			if (password == null || password.isEmpty()) {
				throw new IllegalArgumentException("password must not be null or empty");
			}
			if (file == null) {
				throw new IllegalArgumentException("file must not be null");
			}
			if (remoteFilePath == null || remoteFilePath.isEmpty()) {
				throw new IllegalArgumentException("remoteFilePath must not be null or empty");
			}
			doDownloadFile(host, port, username, password, file, remoteFilePath);
		} catch (NevisenseException e) {
			throw e;
		} catch (Exception e) {
			throw new NevisenseException(e);
		}
	}

	protected void doDownloadFile(String host, int port, String username, String password, File file,
			String remoteFilePath) throws Exception {
		FTPClient client = NevisenseFtpConnector.connect(host, port, username, password);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// retrieveFile returns false on failure. By then the local file is already open for
			// writing, so it may be left empty or partly written.
			if (!client.retrieveFile(remoteFilePath, fos)) {
				throw new NevisenseException("failed to download file: " + remoteFilePath);
			}
			client.logout();
		} finally {
			client.disconnect();
		}
	}

	@Override
	public void deleteFile(String host, int port, String username, String password, String remoteFilePath)
			throws NevisenseException {
		LOG.info("Deleting remote file {}:{}{}", host, port, remoteFilePath);
		try {
			if (host == null || host.isEmpty()) {
				throw new IllegalArgumentException("host must not be null or empty");
			}
			if (port <= 0) {
				throw new IllegalArgumentException("port must be a positive integer");
			}
			if (username == null || username.isEmpty()) {
				throw new IllegalArgumentException("username must not be null or empty");
			}
			if (password == null || password.isEmpty()) {
				throw new IllegalArgumentException("password must not be null or empty");
			}
			if (remoteFilePath == null || remoteFilePath.isEmpty()) {
				throw new IllegalArgumentException("remoteFilePath must not be null or empty");
			}
			doDeleteFile(host, port, username, password, remoteFilePath);
		} catch (NevisenseException e) {
			throw e;
		} catch (Exception e) {
			throw new NevisenseException(e);
		}
	}

	protected void doDeleteFile(String host, int port, String username, String password, String remoteFilePath)
			throws Exception {
		// Each delete uses a fresh connection, separate from the download that came before it in
		// the processor.
		FTPClient client = NevisenseFtpConnector.connect(host, port, username, password);
		try {
			// The delete runs only when listNames finds the path, so a file that is already gone
			// is skipped and not reported. A refused delete is.
			String[] names = client.listNames(remoteFilePath);
			if (names != null && names.length > 0 && !client.deleteFile(remoteFilePath)) {
				throw new NevisenseException("failed to delete file: " + remoteFilePath);
			}
			client.logout();
		} finally {
			client.disconnect();
		}
	}
}
