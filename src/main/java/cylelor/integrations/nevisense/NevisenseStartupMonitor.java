/*
 * On startup, reads the stored setting for whether the Nevisense integration is enabled and passes
 * it to NevisenseService, so the service follows the persisted setting once the application is
 * ready.
 */
package cylelor.integrations.nevisense;

import cylelor.model.settings.ServerSettings;
import cylelor.repository.settings.SettingsService;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class NevisenseStartupMonitor implements ApplicationListener<ApplicationReadyEvent> {

	private final NevisenseService nevisenseService;
	private final SettingsService settingsService;

	public NevisenseStartupMonitor(NevisenseService nevisenseService, SettingsService settingsService) {
		this.nevisenseService = nevisenseService;
		this.settingsService = settingsService;
	}

	@Override
	public void onApplicationEvent(ApplicationReadyEvent event) {
		// When no value is stored, the setting's own declared default is used.
		boolean enabled = settingsService.getSettingsValueAsBoolean(ServerSettings.NEVISENSE_INTEGRATION_ENABLED,
				ServerSettings.NEVISENSE_INTEGRATION_ENABLED.getDefaultValue());
		nevisenseService.applyIntegrationEnabled(enabled);
	}

}
