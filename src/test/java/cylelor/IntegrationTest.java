package cylelor;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Base of the tests that run against the started server: the test profile, the database
 * cylelor_test and the folders of application-test.properties. All share one context.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {

    public static final File TEST_DATA = new File("target/test-data");

    static {
        new File(TEST_DATA, "gdt/in").mkdirs();
        new File(TEST_DATA, "gdt/out").mkdirs();
    }

    /**
     * Waits up to 15 seconds for what another thread of the server does.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /**
     * GDT rows from pairs of field number and value, e.g. gdt("8000", "6301") gives "01380006301\r\n".
     */
    public static String gdt(String... fieldsAndValues) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            sb.append(String.format("%03d%s%s\r\n", 9 + fieldsAndValues[i + 1].length(), fieldsAndValues[i], fieldsAndValues[i + 1]));
        }
        return sb.toString();
    }
}
