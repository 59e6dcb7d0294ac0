package cylelor.integrations.nevisense;

import cylelor.integrations.nevisense.exceptions.NevisenseException;

import java.io.File;

/**
 * Each operation takes the full connection data instead of an already connected client. Failures
 * are reported through the declared exception.
 */
public interface NevisenseFileHandler {
	/**
	 * @param host       IP address of the device
	 * @param port       port of the device
	 * @param username   name of the ftp account
	 * @param password   password of the ftp account
	 * @param localFile  file to upload
	 * @param remotePath path on the ftp server to upload the file to
	 * @throws NevisenseException
	 */
	void uploadFile(String host, int port, String username, String password, File localFile, String remotePath) throws NevisenseException;

	/**
	 * @param host        IP address of the device
	 * @param port        port of the device
	 * @param username    name of the ftp account
	 * @param password    password of the ftp account
	 * @param localTarget target file on the local device
	 * @param remotePath  path on the ftp server to find the file to download
	 * @throws NevisenseException
	 */
	void downloadFile(String host, int port, String username, String password, File localTarget, String remotePath) throws NevisenseException;

	/**
	 * @param host       IP address of the device
	 * @param port       port of the device
	 * @param username   name of the ftp account
	 * @param password   password of the ftp account
	 * @param remotePath path on the ftp server of the file to delete
	 * @throws NevisenseException
	 */
	void deleteFile(String host, int port, String username, String password, String remotePath) throws NevisenseException;
}
