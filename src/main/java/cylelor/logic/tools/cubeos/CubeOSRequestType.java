package cylelor.logic.tools.cubeos;

import cylelor.logic.tools.cubeos.configs.CubeOSConfigResponse;

/**
 * The kinds of request the configuration daemon takes, each with the type of its answer.
 */
public enum CubeOSRequestType {
    config(CubeOSConfigResponse.class);

    private final Class<?> responseClass;

    CubeOSRequestType(Class<?> responseClass) {
        this.responseClass = responseClass;
    }

    public Class<?> getResponseClass() {
        return responseClass;
    }
}
