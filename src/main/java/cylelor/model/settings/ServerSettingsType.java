package cylelor.model.settings;

/**
 * The value types of the server settings, one per value class used in ServerSettings.
 */
public enum ServerSettingsType {
    STRING(String.class),
    BOOLEAN(Boolean.class),
    INTEGER(Integer.class),
    DOUBLE(Double.class);

    private final Class<?> valueClass;

    ServerSettingsType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    public static ServerSettingsType getByClass(Class<?> valueClass) {
        for (ServerSettingsType type : values()) {
            if (type.valueClass.equals(valueClass)) {
                return type;
            }
        }
        return null;
    }
}
