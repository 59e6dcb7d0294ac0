package cylelor.eventbus;

import cylelor.logic.tools.cubeos.configs.CubeOSConfig;

/**
 * Posted on the event bus after each attempt to send a config to the configuration daemon, with
 * the current config read before and after it.
 */
public class CubeOSConfigChangedEvent {

    private final CubeOSConfig oldConfig;
    private final CubeOSConfig newConfig;

    public CubeOSConfigChangedEvent(CubeOSConfig oldConfig, CubeOSConfig newConfig) {
        this.oldConfig = oldConfig;
        this.newConfig = newConfig;
    }

    public CubeOSConfig getOldConfig() {
        return oldConfig;
    }

    public CubeOSConfig getNewConfig() {
        return newConfig;
    }
}
