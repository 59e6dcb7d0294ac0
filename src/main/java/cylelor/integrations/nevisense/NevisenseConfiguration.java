/*
 * Spring configuration that registers a NevisenseDeviceEventHandler bean wired to the injected
 * NevisenseService.
 */
package cylelor.integrations.nevisense;

import cylelor.repository.nevisense.NevisenseDeviceEventHandler;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NevisenseConfiguration {
	private final NevisenseService nevisenseService;

	public NevisenseConfiguration(final NevisenseService nevisenseService) {
		this.nevisenseService = nevisenseService;
	}

	/**
	 * The handler receives the same service instance the configuration was constructed with.
	 */
	@Bean
	public NevisenseDeviceEventHandler nevisenseDeviceEventHandler() {
		return new NevisenseDeviceEventHandler(this.nevisenseService);
	}
}
