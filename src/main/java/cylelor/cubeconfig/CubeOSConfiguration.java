/*
 * Gives the rest of the code typed access to the configuration daemon's file locations and socket
 * address, as bound at startup.
 */
package cylelor.cubeconfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * Bound from the properties prefixed with "cubeos": where the configuration daemon keeps
 * config.yml, the base folder of the external image sources, and the daemon's socket.
 */
@Component
@ConfigurationProperties(prefix = "cubeos")
public class CubeOSConfiguration {

    /**
     * Both nested objects are final and have no setters, so binding fills these instances through
     * their getters rather than replacing them.
     */
    private final Config config = new Config();
    private final SocketConfig socket = new SocketConfig();

    public Config getConfig() {
        return config;
    }

    public SocketConfig getSocket() {
        return socket;
    }

    public static class Config {
        /**
         * Spring converts the property string, such as a classpath: or file: location, into a
         * Resource.
         */
        private Resource configpath;
        private Resource externalsourcesbase;

        public Resource getConfigpath() {
            return configpath;
        }

        public void setConfigpath(Resource configpath) {
            this.configpath = configpath;
        }

        public Resource getExternalsourcesbase() {
            return externalsourcesbase;
        }

        public void setExternalsourcesbase(Resource externalsourcesbase) {
            this.externalsourcesbase = externalsourcesbase;
        }
    }

    public static class SocketConfig {
        private String host;
        /**
         * A primitive int, so an unset port stays 0.
         */
        private int port;

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }
}
