/*
 * Polls one device's outgoing FTP directory on a daemon timer. Each tick opens a fresh connection,
 * lists the directory and looks at every .gdt file that is new or has changed since it was last
 * skipped. Such a file is downloaded to the temp directory and parsed. If no record's 8402 value
 * starts with the configured prefix, the file is remembered as skipped. Otherwise the remote copy
 * is deleted and the local file is passed to didDiscoverNewFile, which subclasses override. The
 * client, the skipped-file map and the last-logged-error time are shared between these steps, and
 * failures are logged at most once per suppression window.
 */
package cylelor.integrations.nevisense;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTDatensatzFactory;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.integrations.nevisense.exceptions.NevisenseException;
import cylelor.model.nevisense.NevisenseDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NevisenseDeviceMonitor {

	private final static Logger logger = LoggerFactory.getLogger(NevisenseDeviceMonitor.class);

	private final NevisenseDevice device;
	private final int monitorIntervalInMilliSeconds;
	private final int suppressErrorLogIntervalInSeconds;
	private final GDTDatensatzFactory gdtDatensatzFactory;
	private final String encoding;
	private final String verfahrenskennungPrefix;

	private Timer timer;
	/**
	 * Maps skipped files to the size and modification time they had, so they are fetched again
	 * only after one of these changes.
	 */
	private final Map<Path, RemoteFileState> skippedFiles = new HashMap<>();
	/**
	 * Matches any non-empty name that does not end in ".gdt", using a negative lookbehind, and
	 * those names are ignored. For example "a.txt" matches and is ignored, while "a.gdt" does not
	 * match and is processed. The check is case-sensitive, so "A.GDT" is ignored.
	 */
	private final Pattern ignorePattern = Pattern.compile(".+(?<!\\.gdt)");
	private FTPClient client;
	private ZonedDateTime dateTimeOfLastLoggedException;

	public NevisenseDeviceMonitor(final NevisenseDevice device, final int monitorIntervalInMilliSeconds, final int suppressErrorLogIntervalInSeconds, final GDTDatensatzFactory gdtDatensatzFactory, final String encoding, final String verfahrenskennungPrefix) throws NevisenseException {
		if (device == null) {
			throw new NevisenseException("device is null");
		}

		this.device = device;
		this.monitorIntervalInMilliSeconds = monitorIntervalInMilliSeconds;
		this.suppressErrorLogIntervalInSeconds = suppressErrorLogIntervalInSeconds;
		this.gdtDatensatzFactory = gdtDatensatzFactory;
		this.encoding = encoding;
		this.verfahrenskennungPrefix = verfahrenskennungPrefix;
	}

	public void start() {
		// The timer thread is a daemon and will not keep the JVM alive. A Timer runs its tasks on
		// one thread, so ticks never overlap.
		this.timer = new Timer("nevisenseMonitor " + device.getShorthand(), true);

		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				createAndEvaluateSnapshot();
			}
		}, 0, this.monitorIntervalInMilliSeconds);

		logger.info("attached monitor to device {} with monitor interval {} ms", this.device.getShorthand(), this.monitorIntervalInMilliSeconds);
	}

	protected void createAndEvaluateSnapshot() {
		try {
			// Stored in the field so every helper in this tick uses the same connection.
			this.client = NevisenseFtpConnector.connect(this.device.getHostname(), this.device.getPort(), this.device.getUsername(), this.device.getPassword());
			evaluateSnapshot(createSnapshot());
			// Clearing the timestamp after a successful tick means the next failure is logged at
			// once.
			this.dateTimeOfLastLoggedException = null;
		} catch (final Exception e) {
			logExceptionIfNecessary(e);
		} finally {
			// Runs whether or not the tick failed. If connect threw, the field is still null from
			// the previous disconnect and this does nothing.
			disconnect();
		}
	}

	private void disconnect() {
		if (this.client == null) {
			return;
		}

		try {
			this.client.disconnect();
		} catch (final IOException e) {
			logger.error("ftp disconnect failed", e);
		} finally {
			// Nulling the field keeps a repeated disconnect a no-op.
			this.client = null;
		}
	}

	protected void logExceptionIfNecessary(final Exception e) {
		// With a 60-second window and an error last logged at 10:00:00, a failure at 10:00:30 (30
		// seconds) is suppressed. A failure at 10:01:01 (61 seconds, which is more than 60) is
		// logged and restarts the window.
		if (null == this.dateTimeOfLastLoggedException || ChronoUnit.SECONDS.between(this.dateTimeOfLastLoggedException, ZonedDateTime.now()) > this.suppressErrorLogIntervalInSeconds) {
			logException(e);
		}
	}

	protected void logException(final Exception e) {
		this.dateTimeOfLastLoggedException = ZonedDateTime.now();
		logger.error("snapshot creation failed", e);
		logger.info("suppressing further error messages for the next {} seconds", this.suppressErrorLogIntervalInSeconds);
	}

	protected LinkedList<Path> createSnapshot() throws Exception {
		final LinkedList<Path> snapshot = new LinkedList<>();

		final String[] names = this.client.listNames(this.device.getOutgoingPath());
		// FTPClient.listNames returns null when listing fails, so the tick is aborted by throwing.
		if (names == null) {
			throw new Exception("failed to list files in directory " + this.device.getOutgoingPath());
		}

		for (final String path : names) {
			snapshot.add(Paths.get(path));
		}

		return snapshot;
	}

	protected void evaluateSnapshot(final LinkedList<Path> snapshot) throws Exception {
		// Drops skip entries for files that are no longer listed. A file that disappears and later
		// reappears is therefore processed again even if it is unchanged.
		this.skippedFiles.keySet().retainAll(snapshot);
		evaluateFileCreatedEvents(snapshot);
	}

	protected void evaluateFileCreatedEvents(final LinkedList<Path> snapshot) throws Exception {
		for (final Path path : snapshot) {
			if (this.ignorePattern.matcher(path.getFileName().toString()).matches()) {
				continue;
			}

			final RemoteFileState state = getRemoteFileState(path);

			// A file never skipped gives null here, and equals(null) is false, so new files are
			// always processed.
			if (!state.equals(this.skippedFiles.get(path))) {
				issueFileCreatedEvent(path, state);
			}
		}
	}

	protected RemoteFileState getRemoteFileState(final Path path) throws IOException {
		final String remotePath = Paths.get(this.device.getOutgoingPath(), path.toString()).toString();
		// Size and modification time are the server's reply strings and may be null.
		// RemoteFileState compares them with Objects.equals, so two nulls count as equal.
		return new RemoteFileState(this.client.getSize(remotePath), this.client.getModificationTime(remotePath));
	}

	protected void issueFileCreatedEvent(final Path path, final RemoteFileState state) throws Exception {
		logger.info("file created at path {}", path);

		final File file = downloadFile(path);
		if (!shouldProcessFile(file)) {
			logger.info("skipping file that should not be processed {}", path);
			// The remote file stays on the server. Only the local temp copy is removed.
			this.skippedFiles.put(path, state);
			Files.deleteIfExists(file.toPath());
			return;
		}

		// The remote file is deleted before the handler runs, so it is not fetched again even if
		// the handler fails. One the server refuses to delete is kept as skipped until it changes.
		if (!deleteFileIfNecessary(path)) {
			logger.warn("could not delete file {}, skipping it until it changes", path);
			this.skippedFiles.put(path, state);
		}
		// A file that was deleted remotely is not added to skippedFiles, because it will no longer
		// be listed.
		issueFileCreatedEvent(file);
	}

	protected boolean shouldProcessFile(final File file) {
		try (final FileInputStream fis = new FileInputStream(file)) {
			// One matching record is enough for the whole file to be processed. A parse error
			// makes the file count as skipped.
			List<GDTDatensatz> datensaetze = this.gdtDatensatzFactory.fromInputStream(fis, this.encoding);
			return datensaetze.stream().anyMatch(ds -> {
				final String method = ds.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG);
				return method != null && method.startsWith(NevisenseDeviceMonitor.this.verfahrenskennungPrefix);
			});
		} catch (final Exception e) {
			logger.warn("could not parse GDT file to check field 8402, skipping", e);
			return false;
		}
	}

	protected File downloadFile(final Path path) throws Exception {
		// The local copy is named after the remote file in java.io.tmpdir, and FileOutputStream
		// overwrites any existing file with that name.
		final Path localFilePath = Paths.get(System.getProperty("java.io.tmpdir"), path.getFileName().toString());
		final String remoteString = Paths.get(this.device.getOutgoingPath(), path.toString()).toString();
		try (final FileOutputStream fos = new FileOutputStream(localFilePath.toString())) {
			// retrieveFile reports failure by returning false, so the tick is aborted by throwing.
			if (!this.client.retrieveFile(remoteString, fos)) {
				throw new Exception("failed to download file " + remoteString);
			}
		}
		return new File(localFilePath.toString());
	}

	protected boolean deleteFileIfNecessary(final Path path) throws Exception {
		final Path fullPath = Paths.get(this.device.getOutgoingPath(), path.toString());
		// Deletes only when listing the full path returns at least one entry. False means the
		// server refused the delete.
		if (this.client.listNames(fullPath.toString()).length > 0) {
			return this.client.deleteFile(fullPath.toString());
		}
		// If listing the path finds nothing, the file is treated as already gone and counts as
		// deleted.
		return true;
	}

	protected void issueFileCreatedEvent(final File file) {
		try {
			// Failures are caught here so one bad file does not stop the loop over the remaining
			// files. If the handler throws, the local temp file is not deleted.
			didDiscoverNewFile(file);
			Files.deleteIfExists(file.toPath());
		} catch (final Exception e) {
			logger.error("event handling failed", e);
		}
	}

	/**
	 * meant to be overridden by a subclass
	 *
	 * @param file newly discovered file
	 * @throws Exception
	 */
	public void didDiscoverNewFile(final File file) throws Exception {
		// do nothing
	}

	/**
	 * Timer.cancel stops future ticks but does not interrupt a tick that is already running.
	 */
	public void stop() {
		logger.info("detached monitor for device {}", this.device.getName());

		if (this.timer != null) {
			this.timer.cancel();
		}

		this.timer = null;
	}

	public boolean isRunning() {
		return this.timer != null;
	}

	/**
	 * Holds a file's size and modification time. equals and hashCode use both, so it can be
	 * compared with the stored skip state.
	 */
	protected final static class RemoteFileState {
		private final String size, modificationTime;

		RemoteFileState(final String size, final String modificationTime) {
			this.size = size;
			this.modificationTime = modificationTime;
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}

			if (!(o instanceof RemoteFileState)) {
				return false;
			}

			final RemoteFileState other = (RemoteFileState) o;
			return Objects.equals(this.size, other.size) && Objects.equals(this.modificationTime, other.modificationTime);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.size, this.modificationTime);
		}
	}
}
