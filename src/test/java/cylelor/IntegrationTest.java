package cylelor;

import java.io.File;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * Base of the tests that run against the started server: the test profile, the database
 * cylelor_test and the folders of application-test.properties. All share one context.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles("test")
public abstract class IntegrationTest {

    public static final File TEST_DATA = new File("target/test-data");

    static {
        new File(TEST_DATA, "gdt/in").mkdirs();
        new File(TEST_DATA, "gdt/out").mkdirs();
    }
}
