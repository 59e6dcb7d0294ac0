package cylelor;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

class ServerStartTest extends IntegrationTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void indexListsTheResourcesAndTheDatabaseFillsNewPatients() {
        Map<String, Object> links = (Map<String, Object>) rest.getForObject("/", Map.class).get("_links");
        assertThat(links).containsKeys("patients", "imagegroups", "patientImages", "nevisenseDevices", "nevisenseAnalyses", "settings");

        ResponseEntity<Map> created = rest.postForEntity("/patients",
                Map.of("givenname", "Erika", "surname", "Start", "gender", "FEMALE", "birthday", "1970-01-02"), Map.class);
        assertThat(created.getStatusCodeValue()).isEqualTo(201);

        Map<?, ?> patient = rest.getForObject(created.getHeaders().getLocation(), Map.class);
        assertThat(patient.get("externalId")).isNotNull();
        assertThat(patient.get("createdAt")).isNotNull();
        assertThat(patient.get("birthday")).isEqualTo("1970-01-02");
    }
}
