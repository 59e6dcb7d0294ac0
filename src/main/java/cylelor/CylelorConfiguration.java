/*
 * Holds the server settings bound from the "cylelor" properties, with the nested Server object
 * created once and filled through its setter.
 */
package cylelor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from the properties prefixed with "cylelor".
 */
@Component
@ConfigurationProperties(prefix = "cylelor")
public class CylelorConfiguration {

    /**
     * Final with no setter, so binding writes into this instance through getServer.
     */
    private final Server server = new Server();

    public Server getServer() {
        return server;
    }

    public static class Server {
        private String version;

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }
}
