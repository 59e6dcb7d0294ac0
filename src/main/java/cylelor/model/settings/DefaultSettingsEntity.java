package cylelor.model.settings;

import lombok.Getter;
import lombok.Setter;

/**
 * The server's default language, date format and time format, as kept by the main operating site.
 */
@Getter
@Setter
public class DefaultSettingsEntity {

    private String defaultLanguage;
    private String defaultDateformat;
    private String defaultTimeformat;
}
