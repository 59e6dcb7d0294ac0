/*
 * Smoke test of the started server through MockMvc. The API root must link the main REST
 * resources, and a patient posted as JSON must come back carrying fields the server fills in
 * itself.
 */
package cylelor;

import static org.hamcrest.Matchers.notNullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

class ServerStartTest extends IntegrationTest {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void indexListsTheResourcesAndTheDatabaseFillsNewPatients() throws Exception {
        // Only the presence of each link in the HAL root document is checked, not its target.
        mockMvc.perform(get("/"))
                .andExpect(jsonPath("$._links.patients").exists())
                .andExpect(jsonPath("$._links.imagegroups").exists())
                .andExpect(jsonPath("$._links.patientImages").exists())
                .andExpect(jsonPath("$._links.nevisenseDevices").exists())
                .andExpect(jsonPath("$._links.nevisenseAnalyses").exists())
                .andExpect(jsonPath("$._links.settings").exists());

        // The Location header of the 201 response is the new patient's URL, reused for the
        // follow-up GET.
        String location = mockMvc.perform(post("/patients").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"givenname\":\"Erika\",\"surname\":\"Start\",\"gender\":\"FEMALE\",\"birthday\":\"1970-01-02\"}"))
                .andExpect(status().isCreated())
                .andReturn().getResponse().getHeader("Location");

        // externalId and createdAt are absent from the posted JSON, so non-null values show the
        // server set them; the birthday must round-trip unchanged as an ISO date string.
        mockMvc.perform(get(location))
                .andExpect(jsonPath("$.externalId", notNullValue()))
                .andExpect(jsonPath("$.createdAt", notNullValue()))
                .andExpect(jsonPath("$.birthday").value("1970-01-02"));
    }
}
