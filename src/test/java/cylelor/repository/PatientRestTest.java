/*
 * Integration tests of the patient, image group and patient image endpoints through MockMvc, and
 * of the repository queries behind them. Entities are created either by POST requests, whose
 * Location headers become the links used in later bodies, or directly through the repositories in
 * a Fixture. The Fixture builds a patient with three image groups, one image, two tags and a
 * diagnosis, and each search checks which of them it returns and in what order. The delete test
 * shows that deleted rows are hidden from reads while the deleted-item queries still list them.
 */
package cylelor.repository;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cylelor.IntegrationTest;
import cylelor.model.common.Gender;
import cylelor.model.diagnoses.Diagnosis;
import cylelor.model.image.ImageType;
import cylelor.model.patient.Patient;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.patientimage.PatientImage;
import cylelor.model.tags.Tag;
import cylelor.repository.patient.PatientRepository;
import cylelor.repository.patientimage.ImageGroupRepository;
import cylelor.repository.patientimage.PatientImageRepository;

import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.support.TransactionTemplate;

class PatientRestTest extends IntegrationTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private PatientRepository patientRepository;
    @Autowired
    private ImageGroupRepository imageGroupRepository;
    @Autowired
    private PatientImageRepository patientImageRepository;
    @Autowired
    private EntityManager entityManager;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * Eight random lowercase letters that make this instance's surnames, numbers and short
     * identifiers unique. The searches combine them with upper- and lowercase prefixes to show
     * that case does not matter.
     */
    private final String run = RandomStringUtils.randomAlphabetic(8).toLowerCase();

    @Test
    void patientsImageGroupsAndImagesAreCreatedAndReadBack() throws Exception {
        // create posts the JSON and returns the Location header, the absolute URI of the new
        // entity.
        String patient = create("/patients", "{\"givenname\":\"Rita\",\"surname\":\"Rest\",\"gender\":\"FEMALE\",\"birthday\":\"1985-06-07\"}");
        // Associations are set by putting such a URI in the body: this group links to the patient,
        // and the next one also names this group as its parent.
        String group = create("/imagegroups", "{\"patient\":\"" + patient + "\",\"x\":0.25,\"y\":0.3,\"description\":\"Chest\"}");
        String child = create("/imagegroups", "{\"patient\":\"" + patient + "\",\"parentImageGroup\":\"" + group + "\",\"description\":\"Close-up\"}");
        // The image is attached to the child group, not to the top-level one.
        String image = create("/patientImages", "{\"imageGroup\":\"" + child + "\",\"imageType\":\"JPEG\",\"createdAt\":\"2026-12-02T10:00:00Z\","
                + "\"width\":640,\"height\":480,\"description\":\"dark spot\"}");

        mockMvc.perform(get(patient)).andExpect(jsonPath("$.surname").value("Rest"));
        // The child's parent link resolves to the first group.
        mockMvc.perform(get(child + "/parentImageGroup")).andExpect(jsonPath("$.description").value("Chest"));
        mockMvc.perform(get(image)).andExpect(jsonPath("$.imageType").value("JPEG"));
        // Listing the child's images returns the one image, and its self link equals the Location
        // returned when it was created.
        mockMvc.perform(get(child + "/patientImages"))
                .andExpect(jsonPath("$._embedded.patientImages[0].description").value("dark spot"))
                .andExpect(jsonPath("$._embedded.patientImages[0].width").value(640))
                .andExpect(jsonPath("$._embedded.patientImages[0]._links.self.href").value(image));
    }

    @Test
    void exportedSearchesFindPatientsImageGroupsAndImages() throws Exception {
        Fixture f = new Fixture();
        // MockMvc requests go to localhost, so this is the URI the server gives the patient and
        // the association parameters expect.
        String patient = "http://localhost/patients/" + f.patient.getId();

        // find takes given name and surname words and ignores case; only the fixture patient
        // carries this run suffix.
        search("/patients/search/find", "name", "sarah search" + run).andExpect(jsonPath("$._embedded.patients[*].surname", contains("Search" + run)));
        // The surname is matched on a part, EARCH, regardless of case.
        search("/patients/search/findBySurname", "name", "EARCH" + run).andExpect(jsonPath("$._embedded.patients.length()").value(1));
        search("/patients/search/findByExternalPatientNumber", "extnumber", "S" + run).andExpect(jsonPath("$.givenname").value("Sarah"));
        search("/patients/search/findByShortIdentifier", "shortIdentifier", "s" + run).andExpect(jsonPath("$.givenname").value("Sarah"));
        // Given name sar matches as the start of Sarah; the birthday is passed in ISO form.
        search("/patients/search/findByGivennameAndSurnameAndBirthday", "givenname", "sar", "surname", "search" + run, "birthday", "1990-01-02")
                .andExpect(jsonPath("$._embedded.patients.length()").value(1));

        // Returns A and B but not C, the child of A.
        search("/imagegroups/search/findByPatient", "patient", patient)
                .andExpect(jsonPath("$._embedded.imagegroups[*].description", containsInAnyOrder("A", "B")));
        // All three groups share these coordinates, but only C has parent A.
        search("/imagegroups/search/findByPatientAndXAndYAndParentImageGroup", "patient", patient, "x", "0.1", "y", "0.2",
                "parent", "http://localhost/imagegroups/" + f.a.getId())
                .andExpect(jsonPath("$._embedded.imagegroups[*].description", contains("C")));
        // the page queries hold only groups without children
        search("/imagegroups/search/findPageByPatientDate", "patient", patient)
                .andExpect(jsonPath("$._embedded.imagegroups[*].description", contains("C", "B")));
        // Both page queries return B and C, the groups with no children. By date they come newest
        // first (C on day 3, B on day 2), and by severity highest first (B with 4, C with 2).
        search("/imagegroups/search/findPageByPatientSeverity", "patient", patient)
                .andExpect(jsonPath("$._embedded.imagegroups[*].description", contains("B", "C")));
        // Of the two childless groups, only B is returned here.
        search("/imagegroups/search/findPageByPatientDateRemoved", "patient", patient)
                .andExpect(jsonPath("$._embedded.imagegroups[*].description", contains("B")));
        // A count over all three groups, against the count of the two without a parent below.
        search("/imagegroups/search/countIGs", "patient", patient).andExpect(content().string("3"));
        search("/imagegroups/search/countNonChildIGs", "patient", patient).andExpect(content().string("2"));
        // The highest lesion number, 3, belongs to B.
        search("/imagegroups/search/getMaxUserFacingLesionNumber", "patient", patient).andExpect(content().string("3"));

        // Patient and tag are passed by database id, not by URI.
        search("/patientImages/search/findByPatientAndTag", "patientId", f.patient.getId().toString(), "tagId", f.print.getId().toString())
                .andExpect(jsonPath("$._embedded.patientImages[*].description", contains("Dark SPOT")));
        search("/patientImages/search/findByShortIdentifier", "shortIdentifier", "i" + run).andExpect(jsonPath("$.description").value("Dark SPOT"));
    }

    @Test
    void searchesThatAreNotExportedRunOnTheDatabase() throws Exception {
        Fixture f = new Fixture();
        // The external id the patient was given on save, used by the queries that address images
        // by external ids.
        int patientId = f.patient.getExternalId();
        Pageable page = PageRequest.of(0, 50);

        // dark spot finds Dark SPOT, so the description match ignores case; contains lets images
        // of other patients match too.
        assertThat(patientImageRepository.findPIByDescription("dark spot", page)).extracting(PatientImage::getId).contains(f.image.getId());
        assertThat(patientImageRepository.findDistinctByDiagnosesIn(List.of(f.diagnosis), page)).extracting(PatientImage::getId)
                .containsExactly(f.image.getId());
        // The image carries both tags, and it still comes back as one row.
        assertThat(patientImageRepository.findDistinctByTagsIn(List.of(f.print, f.other), page)).extracting(PatientImage::getId)
                .containsExactly(f.image.getId());
        assertThat(patientImageRepository.findTaggedByImageGroup(f.c)).extracting(PatientImage::getId).containsExactly(f.image.getId());
        assertThat(patientImageRepository.findPIByPatientExternalId(patientId, page)).extracting(PatientImage::getId).containsExactly(f.image.getId());
        assertThat(patientImageRepository.findPIByPatientAndImageGroupExternalId(patientId, 3, page)).hasSize(1);
        // 3 is C's external id: with image external id 7 the full address finds the image, and
        // with 8 it finds nothing.
        assertThat(patientImageRepository.findPIByFullExternalId(patientId, 3, 7, page)).hasSize(1);
        assertThat(patientImageRepository.findPIByFullExternalId(patientId, 3, 8, page)).isEmpty();
        // Top-level groups only, latest lastDate first: B on day 2 before A on day 1.
        assertThat(imageGroupRepository.findAllByPatientAndParentImageGroupIsNull(f.patient, Sort.by("lastDate").descending()))
                .extracting(ImageGroup::getDescription).containsExactly("B", "A");
    }

    @Test
    void deletedPatientsAndImagesAreOnlyMarkedAndHiddenFromEveryRead() throws Exception {
        Fixture f = new Fixture();
        String patient = "/patients/" + f.patient.getId();
        String image = "/patientImages/" + f.image.getId();

        // The delete answers 204; afterwards the image reads as not found but is still listed by
        // the deleted-image queries.
        mockMvc.perform(delete(image)).andExpect(status().isNoContent());
        mockMvc.perform(get(image)).andExpect(status().isNotFound());
        mockMvc.perform(get("/patientImages/search/findAllDeletedPatientImages"))
                .andExpect(jsonPath("$._embedded.patientImages[*].shortIdentifier", hasItem("i" + run)));
        search("/patientImages/search/findAllDeletedPatientImagesByImageGroup", "imageGroup", "http://localhost/imagegroups/" + f.c.getId())
                .andExpect(jsonPath("$._embedded.patientImages[*].shortIdentifier", contains("i" + run)));

        // Deleting the patient also hides its group A, and every patient search finds nothing; the
        // single-result search by number answers 404 instead of an empty list.
        mockMvc.perform(delete(patient)).andExpect(status().isNoContent());
        mockMvc.perform(get(patient)).andExpect(status().isNotFound());
        mockMvc.perform(get("/imagegroups/" + f.a.getId())).andExpect(status().isNotFound());
        search("/patients/search/find", "name", "sarah search" + run).andExpect(jsonPath("$._embedded.patients.length()").value(0));
        search("/patients/search/findBySurname", "name", "search" + run).andExpect(jsonPath("$._embedded.patients.length()").value(0));
        search("/patients/search/findByExternalPatientNumber", "extnumber", "S" + run).andExpect(status().isNotFound());
        // The row remains and is listed as deleted, as is group A.
        assertThat(patientRepository.findAllDeletedPatients()).extracting(Patient::getId).contains(f.patient.getId());
        mockMvc.perform(get("/imagegroups/search/findAllDeletedImageGroups"))
                .andExpect(jsonPath("$._embedded.imagegroups[*]._links.self.href", hasItem("http://localhost/imagegroups/" + f.a.getId())));
    }

    @Test
    void theNameSearchTakesTheFirstTwoWordsInEitherOrder() {
        // A hyphenated given name, and a surname with a non-ASCII letter plus the run suffix.
        Patient patient = patientRepository.save(Patient.builder().givenname("Anna-Lena").surname("Müller" + run)
                .gender(Gender.FEMALE).build());
        String surname = "müller" + run;

        // Each form finds the patient: surname first with a comma, given name first, upper case
        // with extra spaces and only the first 10 of the surname's 14 characters (6 for müller
        // plus 8), and a third word. So the words match in either order, as prefixes, ignoring
        // case, spaces and the comma, and only the first two count.
        for (String name : new String[] {surname + ", Anna", "anna " + surname, "  ANNA   " + surname.substring(0, 10), surname + " anna third"}) {
            assertThat(patientRepository.find(name, Pageable.unpaged())).as(name).extracting(Patient::getId).containsExactly(patient.getId());
        }
        // lena, the part after the hyphen in Anna-Lena, finds nothing, so the given name is
        // matched from its start only.
        assertThat(patientRepository.find("lena " + surname, Pageable.unpaged())).isEmpty();
        // A second word that fits no name excludes the patient rather than being ignored.
        assertThat(patientRepository.find(surname + " berta", Pageable.unpaged())).isEmpty();
    }

    private String create(String path, String json) throws Exception {
        return mockMvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(json))
                .andExpect(status().isCreated()).andReturn().getResponse().getHeader("Location");
    }

    private ResultActions search(String path, String... params) throws Exception {
        MockHttpServletRequestBuilder request = get(path);
        // Params come in name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mockMvc.perform(request);
    }

    /**
     * A patient with the top-level groups A and B, C a child of A, and in C an image with two
     * tags, one named print, and a diagnosis.
     */
    private class Fixture {
        /**
         * Field initializers run in declaration order before the constructor body, so the patient
         * exists before group links groups to it, and a exists before c names it as parent.
         */
        final Patient patient = patientRepository.save(Patient.builder().givenname("Sarah").surname("Search" + run)
                .externalPatientNumber("S" + run).shortIdentifier("s" + run).gender(Gender.FEMALE)
                .birthday(java.sql.Date.valueOf("1990-01-02")).build());
        /**
         * The numbers are day, severity, lesion number and external id; only C has an external id.
         */
        final ImageGroup a = group("A", null, 1, 1, 1, null);
        final ImageGroup b = group("B", null, 2, 4, 3, null);
        final ImageGroup c = group("C", a, 3, 2, 2, 3);
        final Tag print = new Tag();
        final Tag other = new Tag();
        final Diagnosis diagnosis = new Diagnosis();
        final PatientImage image;

        Fixture() {
            print.setName("print");
            other.setName("other");
            // Tags and diagnosis are persisted in a transaction of their own, so they exist before
            // the image that refers to them is saved.
            transactionTemplate.executeWithoutResult(status -> {
                entityManager.persist(print);
                entityManager.persist(other);
                entityManager.persist(diagnosis);
            });
            // Stored in C with external id 7 and short identifier i+run, which the searches use.
            image = patientImageRepository.save(PatientImage.builder().imageGroup(c).imageType(ImageType.PNG).createdAt(new Date())
                    .description("Dark SPOT").shortIdentifier("i" + run).externalId(7).tags(List.of(print, other))
                    .diagnoses(List.of(diagnosis)).build());
        }

        private ImageGroup group(String description, ImageGroup parent, int day, int severity, int lesion, Integer externalId) {
            ImageGroup group = new ImageGroup();
            group.setPatient(patient);
            group.setParentImageGroup(parent);
            group.setDescription(description);
            group.setX(0.1);
            group.setY(0.2);
            // lastDate lies day whole days after the epoch; for C, 3 × 86,400,000 = 259,200,000
            // ms, so a higher day sorts later.
            group.setLastDate(new Date(day * 86_400_000L));
            group.setGroupSeverity(severity);
            group.setUserFacingLesionNumber(lesion);
            group.setExternalId(externalId);
            return imageGroupRepository.save(group);
        }
    }
}
