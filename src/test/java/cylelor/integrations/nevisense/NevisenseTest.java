/*
 * Integration tests of the imaging device link against the running server, with FtpTestServer
 * standing in for the device and a class-wide temp folder as its file system. Helpers create a
 * patient, an image group with an 8-character short identifier and a device entity pointing at
 * incoming and outgoing folders. putResult writes a result record and its pictogram where a
 * monitor polls. Tests then either wait for analyses to appear, or sleep and check that files stay
 * untouched. Every test starts and ends with all device monitors stopped and all devices deleted,
 * so no monitor carries over between tests.
 */
package cylelor.integrations.nevisense;

import static cylelor.integrations.nevisense.FtpTestServer.USER;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import cylelor.IntegrationTest;
import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTDatensatzFactory;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.integrations.nevisense.exceptions.NevisenseException;
import cylelor.integrations.nevisense.exceptions.NevisenseLoginFailedException;
import cylelor.logic.service.export.gdt.GDTSatzart;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.common.Gender;
import cylelor.model.nevisense.NevisenseAnalysis;
import cylelor.model.nevisense.NevisenseDevice;
import cylelor.model.patient.Patient;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.settings.ServerSettings;
import cylelor.model.settings.Settings;
import cylelor.repository.nevisense.NevisenseAnalysisRepository;
import cylelor.repository.nevisense.NevisenseDeviceRepository;
import cylelor.repository.patient.PatientRepository;
import cylelor.repository.patientimage.ImageGroupRepository;
import cylelor.repository.settings.SettingsRepository;
import cylelor.repository.settings.SettingsService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

class NevisenseTest extends IntegrationTest {

    /**
     * Pictogram content written to the device and compared byte for byte with what the server
     * stored.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @TempDir
    static File root;
    /**
     * Started once per class, because every device built here refers to its port.
     */
    static FtpTestServer ftp;

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private NevisenseService nevisenseService;
    @Autowired
    private NevisenseStartupMonitor nevisenseStartupMonitor;
    @Autowired
    private NevisenseDatensatzProcessor processor;
    @Autowired
    private NevisenseFileHandler fileHandler;
    @Autowired
    private NevisenseDeviceRepository deviceRepository;
    @Autowired
    private NevisenseAnalysisRepository analysisRepository;
    @Autowired
    private PatientRepository patientRepository;
    @Autowired
    private ImageGroupRepository imageGroupRepository;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private SettingsRepository settingsRepository;
    @Autowired
    private CubeFileService cubeFileService;
    @Autowired
    private GDTDatensatzFactory gdtDatensatzFactory;

    @BeforeAll
    static void startDevice() throws Exception {
        // Needs root, which is already set for static @BeforeAll methods.
        ftp = new FtpTestServer(root);
    }

    @AfterAll
    static void stopDevice() {
        ftp.stop();
    }

    /**
     * Runs after each test too, so monitors started directly, over REST or by the setting don't
     * poll the next test's folders; monitors are stopped first, then the devices are removed.
     */
    @BeforeEach
    @AfterEach
    void noDevices() {
        nevisenseService.stopAllNevisenseDeviceMonitors();
        deviceRepository.deleteAll();
    }

    @Test
    void devicesCreatedChangedAndDeletedOverRestStartAndStopTheirMonitor() throws Exception {
        ImageGroup ig = group(patient());
        // Both outgoing folders are created up front, the second for the later PATCH.
        new File(root, "rest1").mkdirs();
        new File(root, "rest2").mkdirs();
        // The device is created over REST rather than through the repository, with /rest1 as its
        // outgoing folder.
        String device = mockMvc.perform(post("/nevisenseDevices").contentType(MediaType.APPLICATION_JSON).content(
                        "{\"name\":\"Nevisense\",\"shorthand\":\"NV\",\"hostname\":\"127.0.0.1\",\"port\":" + ftp.port
                                + ",\"username\":\"nevisense\",\"password\":\"nevisense\",\"incomingPath\":\"/incoming\",\"outgoingPath\":\"/rest1\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getHeader("Location");

        putResult("rest1", ig, "090000");
        // An analysis appearing shows that a monitor for the newly created device fetched the
        // file.
        waitFor("the result in the created device's folder", () -> analysisRepository.findByImageGroup(ig).size() == 1);

        // The PATCH changes only outgoingPath; a second analysis from /rest2 shows the monitor
        // follows the new folder.
        mockMvc.perform(patch(device).contentType(MediaType.APPLICATION_JSON).content("{\"outgoingPath\":\"/rest2\"}"))
                .andExpect(status().is2xxSuccessful());
        putResult("rest2", ig, "091000");
        waitFor("the result in the changed folder", () -> analysisRepository.findByImageGroup(ig).size() == 2);

        mockMvc.perform(delete(device)).andExpect(status().isNoContent());
        // a pass already running when the monitor stops still ends
        Thread.sleep(500);
        // After the delete, a new result put in /rest2 must still exist 1.5 seconds later, so
        // nothing polls the folder any more.
        File left = putResult("rest2", ig, "092000");
        Thread.sleep(1500);
        assertThat(left).exists();
    }

    @Test
    void orderPutsTheRequestForTheImageGroupIntoTheIncomingFolder() throws Exception {
        Patient patient = patient();
        // A group of the same patient is numbered 3 first, so the ordered group is expected to
        // receive the next number, 4.
        ImageGroup numbered = group(patient);
        numbered.setUserFacingLesionNumber(3);
        imageGroupRepository.save(numbered);
        // Saved without a short identifier; the order assigns one, asserted below as 8 characters.
        ImageGroup ig = new ImageGroup();
        ig.setPatient(patient);
        ig = imageGroupRepository.save(ig);
        NevisenseDevice device = deviceRepository.save(device("order"));

        // The image group id is passed as a request parameter; 204 means the request was written.
        mockMvc.perform(post("/nevisenseDevices/{id}/order", device.getId()).param("imagegroupId", ig.getId().toString()))
                .andExpect(status().isNoContent());

        // Reloaded, because the order changed the stored group.
        ImageGroup ordered = imageGroupRepository.findById(ig.getId()).orElseThrow();
        assertThat(ordered.getShortIdentifier()).hasSize(8);
        assertThat(ordered.getUserFacingLesionNumber()).isEqualTo(4);
        // The request lands in the device's incoming folder, named after the newly assigned short
        // identifier plus .gdt.
        File requestFile = new File(root, "incoming/" + ordered.getShortIdentifier() + ".gdt");
        // Read back with the GDT factory in ISO-8859-1, and only the first record is checked.
        GDTDatensatz request = gdtDatensatzFactory.fromInputStream(new FileInputStream(requestFile), "ISO-8859-1").get(0);
        assertThat(request.getSatzart()).isEqualTo(GDTSatzart.NEUE_UNTERSUCHUNG_ANFORDERN_6302);
        assertThat(request.getFeldValue(GDTFeld.SOFTWARE_NAME)).isEqualTo("intellimago");
        assertThat(request.getFeldValue(GDTFeld.SOFTWARE_VERSION)).isNotEmpty();
        // The patient number is the patient's externalId as text, not the database id.
        assertThat(request.getPatientenNummer()).isEqualTo(patient.getExternalId().toString());
        // in the charset the device uses
        assertThat(request.getPatientenName()).isEqualTo("Eiß");
        assertThat(request.getPatientenVorname()).isEqualTo("Eva");
        assertThat(request.getPatientenGeburtstag()).isEqualTo(patient.getBirthday());
        // FEMALE is written as "2" in this field.
        assertThat(request.getFeldValue(GDTFeld.PATIENT_GESCHLECHT)).isEqualTo("2");
        assertThat(request.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG)).isEqualTo("EIS");
        assertThat(request.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT)).isEqualTo(ordered.getShortIdentifier());
        // The test name field carries the lesion number just assigned.
        assertThat(request.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTNAME)).isEqualTo("4");

        // A random device id matches no device, which gives 404.
        mockMvc.perform(post("/nevisenseDevices/{id}/order", UUID.randomUUID()).param("imagegroupId", ig.getId().toString()))
                .andExpect(status().isNotFound());
    }

    @Test
    void resultsBecomeAnalysesOnceAndOtherFilesStayOnTheDevice() throws Exception {
        ImageGroup ig = group(patient());
        NevisenseDevice device = deviceRepository.save(device("results"));
        // Here the monitor is started directly through the service instead of over REST.
        nevisenseService.monitorNevisenseDevice(device);

        // The time 101500 names the file and fills the time row; the examination date asserted
        // below expects 10:15.
        File result = putResult("results", ig, "101500");
        File pictogram = new File(root, "results/" + ig.getShortIdentifier() + ".png");
        waitFor("the analysis", () -> analysisRepository.findByImageGroup(ig).size() == 1);
        NevisenseAnalysis analysis = analysisRepository.findByImageGroup(ig).get(0);
        // The expected instant is built in the system default zone, which is the zone the record's
        // date and time are expected to be read in.
        assertThat(analysis.getExaminationDate().toInstant()).isEqualTo(
                ZonedDateTime.of(LocalDate.of(2026, 12, 16), LocalTime.of(10, 15), ZoneId.systemDefault()).toInstant());
        // The stored pictogram is read back through the file service and must match the uploaded
        // bytes.
        assertThat(cubeFileService.getInputStream(analysis.getPictogramFile()).readAllBytes()).isEqualTo(PNG);
        // After a successful import, both the result and its pictogram are gone from the device.
        assertThat(result).doesNotExist();
        assertThat(pictogram).doesNotExist();
        mockMvc.perform(get("/nevisenseAnalyses/{id}", analysis.getId()))
                .andExpect(jsonPath("$.examinationType").value("EIS-MM"))
                .andExpect(jsonPath("$.deviceName").value("Nevisense test"))
                .andExpect(jsonPath("$.deviceShorthand").value("NVT"))
                .andExpect(jsonPath("$.examinationDate").exists())
                .andExpect(jsonPath("$._links.imageGroup").exists());

        // The same result is written again and fetched and deleted, yet no second analysis
        // appears, and its pictogram is left on the device.
        putResult("results", ig, "101500");
        waitFor("the same result fetched", () -> !result.exists());
        Thread.sleep(500);
        assertThat(analysisRepository.findByImageGroup(ig)).hasSize(1);
        assertThat(pictogram).exists();

        // A GDT whose 8402 value is not a result method and a plain text file must both be left on
        // the device after several seconds.
        File ecg = write("results/ecg.gdt", gdt("8000", "6310", "8402", "EKG01", "8410", ig.getShortIdentifier()));
        File text = write("results/notes.txt", "not a result");
        Thread.sleep(1500);
        assertThat(ecg).exists();
        assertThat(text).exists();

        // a result the device refuses to delete is handled once, then left until it changes
        ImageGroup other = group(patient());
        // The other group's pictogram is written before its result, so the result can reference
        // it.
        Files.write(new File(root, "results/" + other.getShortIdentifier() + ".png").toPath(), PNG);
        // The file name contains "locked", so FtpTestServer refuses the DELE and the result stays.
        File locked = write("results/locked.gdt", result("EIS-MM", other.getShortIdentifier(), "120000", other.getShortIdentifier() + ".png"));
        waitFor("the analysis of the locked result", () -> analysisRepository.findByImageGroup(other).size() == 1);
        Thread.sleep(1000);
        assertThat(locked).exists();
        // Exactly one RETR shows the file was not downloaded again on later passes, even though it
        // stayed on the device.
        assertThat(ftp.downloads.get("/results/locked.gdt")).isEqualTo(1);
    }

    @Test
    void integrationSettingStartsAndStopsTheMonitorsOfAllDevices() throws Exception {
        ImageGroup ig = group(patient());
        deviceRepository.save(device("switch"));
        try {
            // Turning the setting on through the service is expected to start monitors for all
            // saved devices.
            settingsService.setSettingsValue(ServerSettings.NEVISENSE_INTEGRATION_ENABLED, true);
            putResult("switch", ig, "110000");
            waitFor("the result while the integration is on", () -> analysisRepository.findByImageGroup(ig).size() == 1);

            Settings setting = settingsRepository.findByName(ServerSettings.NEVISENSE_INTEGRATION_ENABLED);
            // Switching it off with a REST PATCH must stop the monitors, so a result put
            // afterwards stays on the device.
            mockMvc.perform(patch("/settings/{id}", setting.getId()).contentType(MediaType.APPLICATION_JSON).content("{\"value\":\"false\"}"))
                    .andExpect(status().is2xxSuccessful());
            Thread.sleep(500);
            File waiting = putResult("switch", ig, "111000");
            Thread.sleep(1500);
            assertThat(waiting).exists();

            // what is stored is applied at start
            setting = settingsRepository.findByName(ServerSettings.NEVISENSE_INTEGRATION_ENABLED);
            // The value is stored through the repository, and then the startup listener is called
            // by hand with a null event, so the stored value alone must restart the monitors.
            setting.setValue("true");
            settingsRepository.save(setting);
            nevisenseStartupMonitor.onApplicationEvent(null);
            // The result left waiting earlier is now fetched, which makes the second analysis.
            waitFor("the result after the start", () -> analysisRepository.findByImageGroup(ig).size() == 2);
        } finally {
            // Reset to null in finally, so the setting does not leak into other tests sharing the
            // context.
            settingsService.setSettingsValue(ServerSettings.NEVISENSE_INTEGRATION_ENABLED, null);
        }
    }

    @Test
    void fileHandlerChecksItsArgumentsBeforeConnectingAndReportsFtpFailures() throws Exception {
        File file = write("upload.gdt", "x");
        // Each invalid argument must surface as a NevisenseException wrapping an
        // IllegalArgumentException with exactly this message.
        assertRejected(() -> fileHandler.uploadFile(null, ftp.port, USER, USER, file, "/incoming/x.gdt"), "host must not be null or empty");
        assertRejected(() -> fileHandler.uploadFile("127.0.0.1", 0, USER, USER, file, "/incoming/x.gdt"), "port must be a positive integer");
        assertRejected(() -> fileHandler.uploadFile("127.0.0.1", ftp.port, "", USER, file, "/incoming/x.gdt"), "username must not be null or empty");
        assertRejected(() -> fileHandler.uploadFile("127.0.0.1", ftp.port, USER, null, file, "/incoming/x.gdt"), "password must not be null or empty");
        // root is a folder, so it fails the existing-file check.
        assertRejected(() -> fileHandler.uploadFile("127.0.0.1", ftp.port, USER, USER, root, "/incoming/x.gdt"), "file must be a valid existing file");
        assertRejected(() -> fileHandler.uploadFile("127.0.0.1", ftp.port, USER, USER, file, ""), "remoteFilePath must not be null or empty");
        assertRejected(() -> fileHandler.downloadFile("127.0.0.1", ftp.port, USER, USER, null, "/incoming/x.gdt"), "file must not be null");
        assertRejected(() -> fileHandler.deleteFile("127.0.0.1", ftp.port, USER, USER, null), "remoteFilePath must not be null or empty");

        // A wrong password against the live server gives the login-failure subtype.
        assertThatThrownBy(() -> fileHandler.downloadFile("127.0.0.1", ftp.port, USER, "wrong", file, "/upload.gdt"))
                .isInstanceOf(NevisenseLoginFailedException.class);
        // A missing remote file gives the general exception, whose message names the path.
        assertThatThrownBy(() -> fileHandler.downloadFile("127.0.0.1", ftp.port, USER, USER, file, "/missing.gdt"))
                .isInstanceOf(NevisenseException.class).hasMessage("failed to download file: /missing.gdt");
    }

    @Test
    void processorRejectsRecordsItCannotAssignOrStore() throws Exception {
        ImageGroup ig = group(patient());
        // The device is only built, not saved, and records go straight to the processor without
        // any FTP polling.
        NevisenseDevice device = device("rejected");
        // This record has no 8410 row, so the test ident is missing.
        assertThatThrownBy(() -> process(device, gdt("8000", "6310", "8402", "EIS", "6200", "16122026", "6201", "120000")))
                .hasMessage("GDTDatensatz is missing required field BEHANDLLUNGSDATEN_TESTIDENT");
        // A well-formed record whose test ident matches no image group.
        assertThatThrownBy(() -> process(device, result("EIS", "unknown0", "120000")))
                .hasMessage("no image group found for testIdent unknown0");
        // A matching group, but no 6302 pictogram rows at all.
        assertThatThrownBy(() -> process(device, result("EIS", ig.getShortIdentifier(), "120000")))
                .hasMessage("GDTDatensatz does not contain any pictogram file reference");
        // Two pictogram references, where exactly one is required.
        assertThatThrownBy(() -> process(device, result("EIS", ig.getShortIdentifier(), "120000", "a.png", "b.png")))
                .hasMessage("GDTDatensatz contains multiple pictogram file references, expected only one");
        // The bmp file exists on the device, so the failure comes from its type rather than its
        // absence.
        File bmp = write("rejected/p.bmp", "BM");
        assertThatThrownBy(() -> process(device, result("EIS", ig.getShortIdentifier(), "120000", "p.bmp")))
                .hasMessage("unsupported pictogram file type: bmp");
        // a pictogram that could not be stored stays on the device
        assertThat(bmp).exists();
        // None of the rejected records left an analysis behind.
        assertThat(analysisRepository.findByImageGroup(ig)).isEmpty();
    }

    private void process(NevisenseDevice device, String gdt) {
        // The text is parsed as ISO-8859-1 and only its first record is handed to the processor.
        List<GDTDatensatz> records = gdtDatensatzFactory.fromInputStream(new ByteArrayInputStream(gdt.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1");
        processor.processDatensatzFromDevice(device, records.get(0));
    }

    private static void assertRejected(Runnable call, String reason) {
        // Besides the wrapper type, the cause's type and its exact message must match.
        assertThatThrownBy(call::run).isInstanceOf(NevisenseException.class)
                .getCause().isInstanceOf(IllegalArgumentException.class).hasMessage(reason);
    }

    private Patient patient() {
        // The ß in the surname checks the charset of the written request.
        return patientRepository.save(Patient.builder().givenname("Eva").surname("Eiß").gender(Gender.FEMALE)
                .birthday(java.sql.Date.valueOf("1981-02-03")).build());
    }

    private ImageGroup group(Patient patient) {
        ImageGroup ig = new ImageGroup();
        ig.setPatient(patient);
        // The first 8 characters of a random UUID, the same length the order test expects an
        // assigned identifier to have.
        ig.setShortIdentifier(UUID.randomUUID().toString().substring(0, 8));
        return imageGroupRepository.save(ig);
    }

    private NevisenseDevice device(String outgoing) {
        // Creates both FTP-side folders and returns an unsaved device; callers save it themselves
        // when needed.
        new File(root, "incoming").mkdirs();
        new File(root, outgoing).mkdirs();
        NevisenseDevice device = new NevisenseDevice();
        device.setName("Nevisense test");
        device.setShorthand("NVT");
        device.setHostname("127.0.0.1");
        device.setPort(ftp.port);
        device.setUsername(USER);
        device.setPassword(USER);
        device.setIncomingPath("/incoming");
        device.setOutgoingPath("/" + outgoing);
        return device;
    }

    /**
     * Puts a result for the image group with its pictogram into the folder.
     */
    private File putResult(String folder, ImageGroup ig, String time) throws Exception {
        String pictogram = ig.getShortIdentifier() + ".png";
        // The pictogram is written before the result, so it is already present when a monitor
        // reads the result; the result file is named after the time.
        Files.write(new File(root, folder + "/" + pictogram).toPath(), PNG);
        return write(folder + "/" + time + ".gdt", result("EIS-MM", ig.getShortIdentifier(), time, pictogram));
    }

    private static String result(String method, String testIdent, String time, String... pictograms) {
        // One result record: Satzart 6310, the method, test ident, date and time rows, then for
        // each pictogram a 6302 row followed by its 6303 to 6305 subfield rows in the order
        // parsing requires.
        StringBuilder sb = new StringBuilder(gdt("8000", "6310", "8402", method, "8410", testIdent, "6200", "16122026", "6201", time));
        for (String pictogram : pictograms) {
            sb.append(gdt("6302", pictogram, "6303", "PNG", "6304", "Pictogram", "6305", pictogram));
        }
        return sb.toString();
    }

    private static File write(String path, String content) throws Exception {
        File file = new File(root, path);
        // Written in ISO-8859-1, the charset the tests parse with; the target folder must already
        // exist.
        Files.writeString(file.toPath(), content, StandardCharsets.ISO_8859_1);
        return file;
    }
}
