/*
 * Boots the Spring application, provides one shared asynchronous event bus, and once the context
 * is ready registers the GDT file watcher on that bus before it runs the startup configuration
 * check.
 */
package cylelor;

import com.google.common.eventbus.AsyncEventBus;

import cylelor.logic.service.cubeos.CubeOSConfigService;
import cylelor.logic.service.export.gdt.GDTFileWatcher;

import java.util.concurrent.Executors;

import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class CylelorApplication {

    public static void main(String[] args) {
        SpringApplication.run(CylelorApplication.class, args);
    }

    @Bean
    public AsyncEventBus asyncEventBus() {
        // The cached pool starts threads on demand, so subscribers run off the posting thread and
        // a post does not wait for them.
        return new AsyncEventBus(Executors.newCachedThreadPool());
    }

    /**
     * The GDT file watcher hears of configuration changes before the startup check sends the
     * stored configuration.
     */
    @Bean
    public ApplicationRunner startUp(AsyncEventBus asyncEventBus, GDTFileWatcher gdtFileWatcher, CubeOSConfigService cubeOSConfigService) {
        return args -> {
            asyncEventBus.register(gdtFileWatcher);
            cubeOSConfigService.checkConfigOnStartUp();
        };
    }
}
