/*
 * Binds settings under the "nevisense" prefix: the polling interval, the window in which repeated
 * errors are not logged, and the default file encoding. Spring calls the setters at startup. Any
 * int that is not configured stays 0 and the encoding stays null.
 */
package cylelor.integrations.nevisense;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "nevisense")
public class NevisenseProperties {
	/**
	 * Milliseconds between polls of a device directory.
	 */
	private int monitorIntervalInMilliSeconds;
	/**
	 * Seconds during which further errors are not logged after one has been logged.
	 */
	private int suppressErrorLogIntervalInSeconds;
	private String defaultFileEncoding;

	public int getMonitorIntervalInMilliSeconds() {
		return this.monitorIntervalInMilliSeconds;
	}

	public void setMonitorIntervalInMilliSeconds(final int monitorIntervalInMilliSeconds) {
		this.monitorIntervalInMilliSeconds = monitorIntervalInMilliSeconds;
	}

	public int getSuppressErrorLogIntervalInSeconds() {
		return this.suppressErrorLogIntervalInSeconds;
	}

	public void setSuppressErrorLogIntervalInSeconds(final int suppressErrorLogIntervalInSeconds) {
		this.suppressErrorLogIntervalInSeconds = suppressErrorLogIntervalInSeconds;
	}

	public String getDefaultFileEncoding() {
		return this.defaultFileEncoding;
	}

	public void setDefaultFileEncoding(final String defaultFileEncoding) {
		this.defaultFileEncoding = defaultFileEncoding;
	}
}
