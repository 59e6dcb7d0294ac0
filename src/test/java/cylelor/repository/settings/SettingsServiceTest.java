/*
 * Integration tests of the settings service: values of several types are stored under a setting
 * name, read back through typed getters and removed by setting null, with each change logged.
 * Console output is captured so the tests can check the log lines for creation, update and
 * deletion, and the side effects of the integration setting. CUBENAME and DICOM_SERVER_PORT are
 * deleted after each test, and default settings are written back, so tests do not see each other's
 * values.
 */
package cylelor.repository.settings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cylelor.IntegrationTest;
import cylelor.model.settings.DefaultSettingsEntity;
import cylelor.model.settings.ServerSettings;
import cylelor.model.settings.ServerSettingsType;
import cylelor.model.settings.Settings;
import cylelor.model.settings.SettingsView;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Supplies the CapturedOutput parameter, which holds everything printed so far in the test.
 */
@ExtendWith(OutputCaptureExtension.class)
class SettingsServiceTest extends IntegrationTest {

    @Autowired
    private SettingsService settingsService;
    @Autowired
    private SettingsRepository settingsRepository;
    @Autowired
    private MockMvc mockMvc;

    @AfterEach
    void removeSettings() {
        // Setting null deletes the row, as the first test shows, so each test starts with both
        // settings absent.
        settingsService.setSettingsValue(ServerSettings.CUBENAME, null);
        settingsService.setSettingsValue(ServerSettings.DICOM_SERVER_PORT, null);
    }

    @Test
    void settingsAreStoredReadAsTheirTypeChangedAndDeleted(CapturedOutput output) throws Exception {
        ServerSettings setting = ServerSettings.CUBENAME;
        // With no row, the given fallback is returned.
        assertThat(settingsService.getSettingsValueAsString(setting, "fallback")).isEqualTo("fallback");

        settingsService.setSettingsValue(setting, "cube-1");
        assertThat(settingsService.getSettingsValueAsString(setting)).isEqualTo("cube-1");
        // The first write creates the row; later writes log an update instead.
        assertThat(output).contains("Setting created: CUBENAME cube-1");
        // The setting can also be read over REST by its name.
        mockMvc.perform(get("/settings/search/findByName").param("name", "CUBENAME")).andExpect(jsonPath("$.value").value("cube-1"));

        // One setting takes values of each type in turn, and each is read back with the getter of
        // that type.
        settingsService.setSettingsValue(setting, true);
        assertThat(settingsService.getSettingsValueAsBoolean(setting)).isTrue();
        assertThat(output).contains("Setting updated: CUBENAME true");
        settingsService.setSettingsValue(setting, 42);
        assertThat(settingsService.getSettingsValueAsInteger(setting)).isEqualTo(42);
        settingsService.setSettingsValue(setting, 2.5d);
        assertThat(settingsService.getSettingsValueAsDouble(setting)).isEqualTo(2.5d);
        // BigDecimal equality includes the scale, so 12.50 passes only if the stored text keeps
        // both decimals.
        settingsService.setSettingsValue(setting, new BigDecimal("12.50"));
        assertThat(settingsService.getSettingsValueAsBigDecimal(setting)).isEqualTo(new BigDecimal("12.50"));
        // Date equality compares milliseconds, so the stored form must keep them.
        Date date = new Date(1_700_000_000_000L);
        settingsService.setSettingsValue(setting, date);
        assertThat(settingsService.getSettingsValueAsDate(setting)).isEqualTo(date);
        // ZonedDateTime equality includes the zone id, so the region must survive the round trip,
        // not only the offset.
        ZonedDateTime zoned = ZonedDateTime.parse("2026-12-16T10:15:30+01:00[Europe/Berlin]");
        settingsService.setSettingsValue(setting, zoned);
        assertThat(settingsService.getSettingsValueAsZonedDateTime(setting)).isEqualTo(zoned);
        LocalDateTime local = LocalDateTime.of(2026, 12, 16, 10, 15, 30);
        settingsService.setSettingsValue(setting, local);
        assertThat(settingsService.getSettingsValueAsLocalDateTime(setting)).isEqualTo(local);

        // null deletes the row rather than storing an empty value.
        settingsService.setSettingsValue(setting, null);
        assertThat(settingsService.getSetting(setting)).isNull();
        assertThat(output).contains("Setting deleted: CUBENAME");
    }

    @Test
    void publicSettingsAreViewedWithValueDefaultAndType() {
        settingsService.setSettingsValue(ServerSettings.DICOM_SERVER_PORT, 1234);

        // Only public settings are listed: CUBENAME and the integration setting are,
        // DEVELOPER_MODE and KUNDENNUMMER are not.
        assertThat(settingsService.getPublicSettingsView()).extracting(SettingsView::getName)
                .contains(ServerSettings.CUBENAME, ServerSettings.NEVISENSE_INTEGRATION_ENABLED)
                .doesNotContain(ServerSettings.DEVELOPER_MODE, ServerSettings.KUNDENNUMMER);
        // == is enough because the names are enum constants.
        assertThat(settingsService.getPublicSettingsView()).filteredOn(view -> view.getName() == ServerSettings.DICOM_SERVER_PORT)
                .singleElement().satisfies(view -> {
                    assertThat(view.getValue()).isEqualTo(1234);
                    // Each view carries the stored value next to the setting's default, 21337 for
                    // this port, and its type.
                    assertThat(view.getDefaultValue()).isEqualTo(21337);
                    assertThat(view.getType()).isEqualTo(ServerSettingsType.INTEGER);
                });
    }

    @Test
    void defaultSettingsAreThoseOfTheMainOperatingSite() {
        // Default settings are shared, so the original is kept and written back in finally.
        DefaultSettingsEntity original = settingsService.getDefaultSettings();
        try {
            DefaultSettingsEntity changed = new DefaultSettingsEntity();
            changed.setDefaultLanguage("en");
            changed.setDefaultDateformat("yyyy-MM-dd");
            changed.setDefaultTimeformat("hh:mm a");
            settingsService.updateDefaultSettings(changed);

            DefaultSettingsEntity read = settingsService.getDefaultSettings();
            assertThat(read.getDefaultLanguage()).isEqualTo("en");
            assertThat(read.getDefaultDateformat()).isEqualTo("yyyy-MM-dd");
            assertThat(read.getDefaultTimeformat()).isEqualTo("hh:mm a");
        } finally {
            settingsService.updateDefaultSettings(original);
        }
    }

    @Test
    void nullValuesUnsupportedTypesAndValuesThatDoNotConvert() {
        Settings empty = new Settings();
        empty.setName(ServerSettings.CUBENAME);
        // A row with a name but no value.
        settingsRepository.save(empty);
        // The fallback applies only when the row is missing; a row without a value yields null.
        assertThat(settingsService.getSettingsValueAsString(ServerSettings.CUBENAME, "fallback")).isNull();

        // Setting a type the service cannot turn into text throws with this message.
        assertThatThrownBy(() -> settingsService.setSettingsValue(ServerSettings.CUBENAME, Locale.GERMAN))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("Don't know how to convert Locale to string value");

        settingsService.setSettingsValue(ServerSettings.CUBENAME, "not a number");
        // Reading into a type with no conversion throws IllegalArgumentException.
        assertThatThrownBy(() -> settingsService.getSettingsValue(ServerSettings.CUBENAME, null, Locale.class))
                .isInstanceOf(IllegalArgumentException.class);
        // Integer and date reads fail with the parser's own exception.
        assertThatThrownBy(() -> settingsService.getSettingsValueAsInteger(ServerSettings.CUBENAME)).isInstanceOf(NumberFormatException.class);
        assertThatThrownBy(() -> settingsService.getSettingsValueAsDate(ServerSettings.CUBENAME)).isInstanceOf(DateTimeParseException.class);
        // A boolean read does not throw: this text reads as false.
        assertThat(settingsService.getSettingsValueAsBoolean(ServerSettings.CUBENAME)).isFalse();
    }

    @Test
    void deletingTheIntegrationSettingAppliesItsDefault(CapturedOutput output) {
        // Enabling the integration starts the device monitoring, as the log shows.
        settingsService.setSettingsValue(ServerSettings.NEVISENSE_INTEGRATION_ENABLED, true);
        assertThat(output).contains("starting to monitor all nevisense devices");

        settingsService.setSettingsValue(ServerSettings.NEVISENSE_INTEGRATION_ENABLED, null);

        // Only the output after the last deletion log is checked: the default applied on deletion
        // stops the monitors and does not start them again.
        assertThat(output.toString().substring(output.toString().lastIndexOf("Setting deleted: NEVISENSE_INTEGRATION_ENABLED")))
                .contains("stopping all nevisense device monitors").doesNotContain("starting to monitor all nevisense devices");
    }
}
