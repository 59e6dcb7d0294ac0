package cylelor.context;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Hands out beans of the application context, prototypes built from the given constructor
 * arguments.
 */
@Component
public class RezourceLoader {

    private final ApplicationContext applicationContext;

    public RezourceLoader(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public <T> T getInstance(Class<T> clazz, Object... args) {
        return args.length == 0 ? applicationContext.getBean(clazz) : applicationContext.getBean(clazz, args);
    }
}
