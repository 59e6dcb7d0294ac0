/*
 * Reacts after a Settings entity is created, saved or deleted, whether the event comes from Spring
 * Data REST or from SettingsService calling these handlers directly. Every event is logged, and
 * only the NEVISENSE_INTEGRATION_ENABLED setting leads to further work: its effective boolean is
 * passed to NevisenseService.
 */
package cylelor.repository.settings;

import cylelor.integrations.nevisense.NevisenseService;
import cylelor.model.settings.ServerSettings;
import cylelor.model.settings.Settings;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.rest.core.annotation.HandleAfterCreate;
import org.springframework.data.rest.core.annotation.HandleAfterDelete;
import org.springframework.data.rest.core.annotation.HandleAfterSave;
import org.springframework.data.rest.core.annotation.RepositoryEventHandler;
import org.springframework.stereotype.Component;

/**
 * Handles events relating to settings.
 */
@Component
@RepositoryEventHandler
public class SettingsEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Passed along so that the delete case can fall back to the default value.
     */
    protected enum EventType {
        AFTER_CREATE,
        AFTER_SAVE,
        AFTER_DELETE
    }

    private final NevisenseService nevisenseService;

    public SettingsEventHandler(final NevisenseService nevisenseService) {
        this.nevisenseService = nevisenseService;
    }

    @HandleAfterCreate
    public void handleAfterCreate(final Settings settings) {
        LOG.info("Setting created: {} {}", settings.getName(), settings.getValue());
        handleEvent(settings, EventType.AFTER_CREATE);
    }

    @HandleAfterSave
    public void handleAfterSave(final Settings settings) {
        LOG.info("Setting updated: {} {}", settings.getName(), settings.getValue());
        handleEvent(settings, EventType.AFTER_SAVE);
    }

    @HandleAfterDelete
    public void handleAfterDelete(final Settings settings) {
        LOG.info("Setting deleted: {} {}", settings.getName(), settings.getValue());
        handleEvent(settings, EventType.AFTER_DELETE);
    }

    protected void handleEvent(final Settings setting, final EventType eventType) {
        // Identity comparison on the enum constant; events for any other setting are only logged.
        if (setting.getName() == ServerSettings.NEVISENSE_INTEGRATION_ENABLED) {
            handleNevisenseIntegrationEnabledEvent(setting, eventType);
        }
    }

    /**
     * Handles events for the NEVISENSE_INTEGRATION_ENABLED setting.
     */
    protected void handleNevisenseIntegrationEnabledEvent(final Settings setting, final EventType eventType) {
        final boolean enabled;

        // After a delete the stored value no longer applies, so the setting's declared default
        // decides.
        if (eventType == EventType.AFTER_DELETE) {
            enabled = ServerSettings.NEVISENSE_INTEGRATION_ENABLED.getDefaultValue();
        } else {
            // parseBoolean yields true only for "true" in any letter case; null, "yes" or "1" all
            // give false.
            enabled = Boolean.parseBoolean(setting.getValue());
        }

        nevisenseService.applyIntegrationEnabled(enabled);
    }
}
