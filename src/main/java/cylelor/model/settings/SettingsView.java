package cylelor.model.settings;

import lombok.Getter;

/**
 * A public setting with its current value, its default and its type.
 */
@Getter
public class SettingsView {

    private final ServerSettings name;
    private final Object value;
    private final Object defaultValue;
    private final ServerSettingsType type;

    public SettingsView(ServerSettings name, Object value, Object defaultValue) {
        this.name = name;
        this.value = value;
        this.defaultValue = defaultValue;
        this.type = name.getSettingsType();
    }
}
