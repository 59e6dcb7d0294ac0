/*
 * Integration tests that drop GDT files into the watched in folder and then check the database and
 * the out folder for the result. Most tests go through importFile, which appends a sentinel record
 * and polls until that record's patient exists, so the assertions after it run only once the
 * server has read the file. Tests that need another charset or no sentinel call write and waitFor
 * directly. Every number, name and alias carries the run suffix. Files the server leaves in IN are
 * deleted by the test that wrote them, because all tests share that folder.
 */
package cylelor.logic.service.export.gdt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.google.common.eventbus.AsyncEventBus;

import cylelor.IntegrationTest;
import cylelor.eventbus.CubeOSConfigChangedEvent;
import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTDatensatzFactory;
import cylelor.logic.service.cubeos.CubeOSConfigService;
import cylelor.logic.tools.cubeos.configs.CubeOSConfig;
import cylelor.model.common.Gender;
import cylelor.model.patient.Patient;
import cylelor.model.worklist.Worklist;
import cylelor.model.worklist.WorklistEntry;
import cylelor.repository.patient.PatientRepository;
import cylelor.repository.worklist.WorklistEntryRepository;
import cylelor.repository.worklist.WorklistRepository;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Pageable;

/**
 * GDT files written into the GDT in folder, as the practice software does, and what the server
 * makes of them.
 */
class GDTImportTest extends IntegrationTest {

    /**
     * Folder the server's watcher reads GDT files from; an imported file is removed from it, as
     * the first test checks.
     */
    static final File IN = new File(TEST_DATA, "gdt/in");
    /**
     * Folder the server writes its answers to; the answer to a request record arrives here as
     * CUBEOUT.001.
     */
    static final File OUT = new File(TEST_DATA, "gdt/out");
    /**
     * Windows-1252 holds Œ, which neither ISO-8859-1 nor IBM437 can encode, so the first file of
     * the first test is the one written with it.
     */
    private static final Charset CP1252 = Charset.forName("CP1252");

    @Autowired
    private PatientRepository patientRepository;
    @Autowired
    private WorklistRepository worklistRepository;
    @Autowired
    private WorklistEntryRepository worklistEntryRepository;
    @Autowired
    private GDTDatensatzFactory gdtDatensatzFactory;
    @Autowired
    private GDTProperties gdtProperties;
    @Autowired
    private CubeOSConfigService cubeOSConfigService;
    @Autowired
    private AsyncEventBus asyncEventBus;

    /**
     * Eight hex characters from a random UUID, appended to every number, surname and alias so that
     * lookups such as findByExternalPatientNumber meet only rows this test instance created.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @BeforeEach
    void emptyOutFolder() throws Exception {
        // Clears answers from earlier tests; otherwise a leftover CUBEOUT.001 would satisfy the
        // wait for the answer at once and the test would read a stale record.
        FileUtils.cleanDirectory(OUT);
    }

    @Test
    void importCreatesAndUpdatesPatientsPutsThemOnTheWorklistAndAnswersRequests() throws Exception {
        // The first file is written with write, not importFile, because importFile encodes as
        // IBM437, which cannot hold the Œ in this surname.
        String number = "N" + run;
        // the charset is the one that 9206 names
        write(IN, "stammdaten.gdt", gdt("8000", "6301", "9206", "4", "3000", number, "3101", "Œhler", "3102", "Jörg",
                "3103", "01021960", "3104", "Dr.", "3110", "1", "3106", "12345 Neu Ulm", "3107", "Hauptstr. 1"), CP1252);
        // The watcher works on its own thread, so the test polls for the patient instead of
        // checking at once.
        waitFor("the new patient", () -> patientRepository.findByExternalPatientNumber(number) != null);
        Patient patient = patientRepository.findByExternalPatientNumber(number);
        assertThat(patient.getSurname()).isEqualTo("Œhler");
        assertThat(patient.getGivenname()).isEqualTo("Jörg");
        assertThat(patient.getTitle()).isEqualTo("Dr.");
        // The gender value 1 in the record becomes MALE.
        assertThat(patient.getGender()).isEqualTo(Gender.MALE);
        // The single location field 12345 Neu Ulm is split at its first space: 12345 becomes the
        // postal code and the rest, Neu Ulm with its own space, the city.
        assertThat(patient.getAddress().getPostalCode()).isEqualTo("12345");
        assertThat(patient.getAddress().getCity()).isEqualTo("Neu Ulm");
        assertThat(patient.getAddress().getLine1()).isEqualTo("Hauptstr. 1");
        assertThat(new File(IN, "stammdaten.gdt")).doesNotExist();

        Worklist worklist = worklist("W" + run);
        // Two identical worklist records for the same patient in one file: the surname becomes
        // Öhler, which IBM437 can encode, and the patient lands on the W+run worklist just once
        // for the day.
        importFile(gdt("8000", "6302", "3000", number, "3101", "Öhler", "3102", "Jörg", "3103", "01021960", "3110", "1", "8410", "W" + run),
                gdt("8000", "6302", "3000", number, "3101", "Öhler", "3102", "Jörg", "3103", "01021960", "3110", "1", "8410", "W" + run));
        assertThat(patientRepository.findById(patient.getId()).orElseThrow().getSurname()).isEqualTo("Öhler");
        assertThat(worklistEntryRepository.findAllByWorklistAndPatientAndDay(worklist, patient, new Date())).hasSize(1);

        // A 6311 record with another surname leaves the stored surname unchanged.
        importFile(gdt("8000", "6311", "3000", number, "3101", "Anders", "3102", "Jörg", "3103", "01021960"));
        assertThat(patientRepository.findById(patient.getId()).orElseThrow().getSurname()).isEqualTo("Öhler");

        // A 6300 record carrying only the patient number is a request; the server answers by
        // writing a 6301 record for that patient into the out folder.
        importFile(gdt("8000", "6300", "3000", number));
        waitFor("the answer", () -> new File(OUT, "CUBEOUT.001").exists());
        // The answer is parsed as ISO-8859-1 and its first record checked: the name is Öhler from
        // the second import, and the birthday the one parsed from 01021960.
        GDTDatensatz answer = gdtDatensatzFactory.fromInputStream(new FileInputStream(new File(OUT, "CUBEOUT.001")), "ISO-8859-1").get(0);
        assertThat(answer.getSatzart()).isEqualTo(GDTSatzart.STAMMDATEN_UEBERMITTELN_6301);
        assertThat(answer.getPatientenNummer()).isEqualTo(number);
        assertThat(answer.getPatientenName()).isEqualTo("Öhler");
        assertThat(answer.getPatientenGeschlecht()).isEqualTo(Gender.MALE);
        assertThat(answer.getPatientenGeburtstag()).isEqualTo(patient.getBirthday());
    }

    @Test
    void emptyTooLargeAndIgnoredFilesStayInTheFolder() throws Exception {
        // Each file holds a valid record for patient I+run, so the patient not existing afterwards
        // shows none of the three was imported.
        String number = "I" + run;
        String record = gdt("8000", "6301", "3000", number, "3101", "Ignored", "3102", "Ida", "3103", "01012001");
        File empty = write(IN, "empty.gdt", "", StandardCharsets.ISO_8859_1);
        // One valid record followed by 120 repeats of a record with 900 characters of payload,
        // over 108,000 characters in all.
        File large = write(IN, "large.gdt", record + gdt("6220", "x".repeat(900)).repeat(120), StandardCharsets.ISO_8859_1);
        // A valid record under a name that does not end in .gdt.
        File ignored = write(IN, "ignored.tmp", record, StandardCharsets.ISO_8859_1);

        // Only the sentinel is written; once it is imported, the watcher has passed over the
        // folder while the three files were in it.
        importFile();
        assertThat(empty).exists();
        assertThat(large).exists();
        assertThat(ignored).exists();
        assertThat(patientRepository.findByExternalPatientNumber(number)).isNull();
        // The server leaves these files in place, so the test removes them before other tests use
        // IN.
        Files.delete(empty.toPath());
        Files.delete(large.toPath());
        Files.delete(ignored.toPath());
    }

    @Test
    void patientsAreMatchedByNumberThenIdThenNamesAndBirthday() throws Exception {
        // Without a number, this row can be found by its id or by its name and birthday.
        Patient byId = save(null, "ById" + run);
        Patient byName = save(null, "ByName" + run);
        Patient numbered = save("K" + run, "Numbered" + run);
        save(null, "Twin" + run);
        save(null, "Twin" + run);
        // The repository delete only marks the row; the import below finds the same row again by
        // its number.
        Patient deleted = save("D" + run, "Deleted" + run);
        patientRepository.delete(deleted);

        // Five records in one file: the first uses byId's database id as its patient number, and
        // the others match by number or by name and birthday.
        importFile(stammdaten(byId.getId().toString(), "ById" + run, "Changed"),
                stammdaten("M" + run, "ByName" + run, "Anna"),
                stammdaten("L" + run, "Numbered" + run, "Anna"),
                stammdaten("T" + run, "Twin" + run, "Anna"),
                stammdaten("D" + run, "Deleted" + run, "Back"));

        // The number equal to the id finds byId, and its given name is overwritten.
        assertThat(patientRepository.findById(byId.getId()).orElseThrow().getGivenname()).isEqualTo("Changed");
        // a single name match without a number is taken over
        assertThat(withSurname("ByName" + run)).extracting(Patient::getTitle).containsExactly("Dr.");
        // The matched row takes over the new number M+run instead of a second patient being
        // created.
        assertThat(patientRepository.findByExternalPatientNumber("M" + run).getId()).isEqualTo(byName.getId());
        // one that has another number is not: a new patient is made
        assertThat(withSurname("Numbered" + run)).extracting(Patient::getExternalPatientNumber).containsOnly("K" + run, "L" + run);
        // an ambiguous name match changes nothing
        assertThat(withSurname("Twin" + run)).extracting(Patient::getTitle).containsExactly(null, null);
        // a deleted patient comes back as the same row
        assertThat(withSurname("Deleted" + run)).extracting(Patient::getId, Patient::getGivenname)
                .containsExactly(tuple(deleted.getId(), "Back"));
    }

    /**
     * Unpaged, so every patient whose surname matches is returned.
     */
    private List<Patient> withSurname(String surname) {
        return patientRepository.findBySurname(surname, Pageable.unpaged()).getContent();
    }

    @Test
    void worklistEntriesAreAddedOnceADayBeforeTheDoneOnes() throws Exception {
        Worklist worklist = worklist("P" + run);
        // A patient already on the worklist today, at position 1 and marked done.
        Patient done = save(null, "Done" + run);
        WorklistEntry doneEntry = new WorklistEntry();
        doneEntry.setDay(new Date());
        doneEntry.setWorklist(worklist);
        doneEntry.setPatient(done);
        doneEntry.setPos(1);
        doneEntry.setDone(true);
        worklistEntryRepository.save(doneEntry);

        // A appears twice, and C names an alias that no worklist has.
        importFile(untersuchung("A" + run, "P" + run), untersuchung("B" + run, "P" + run), untersuchung("A" + run, "P" + run),
                untersuchung("C" + run, "no such alias " + run));

        // New entries go ahead of the done one in import order: A gets 1, B gets 2, and the done
        // entry moves from 1 to 3. The second A record adds nothing, since position requires
        // exactly one entry.
        assertThat(position(worklist, patientRepository.findByExternalPatientNumber("A" + run))).isEqualTo(1);
        assertThat(position(worklist, patientRepository.findByExternalPatientNumber("B" + run))).isEqualTo(2);
        assertThat(position(worklist, done)).isEqualTo(3);
        // A record whose alias matches no worklist puts the patient on the system default
        // worklist.
        assertThat(worklistEntryRepository.findAllByWorklistAndPatientAndDay(worklistRepository.getSystemDefaultWorklist(),
                patientRepository.findByExternalPatientNumber("C" + run), new Date())).hasSize(1);
    }

    @Test
    void aChangedGdtInShareRestartsTheWatcherOnTheNewFolder(@TempDir File newIn) throws Exception {
        // Kept so the finally block can restore the original folder.
        Resource inpath = gdtProperties.getInpath();
        File waiting = new File(IN, "waiting.gdt");
        File stale = new File(IN, "stale.gdt");
        try {
            // the change comes while the old watcher waits before reading a file
            gdtProperties.setWait(1500);
            // This file sits in the old folder while that folder's watcher is waiting.
            write(IN, waiting.getName(), stammdaten("V" + run, "Waiting" + run, "Anna"), StandardCharsets.ISO_8859_1);
            // With a 1500 ms wait before reading, this 300 ms sleep leaves the old watcher in the
            // middle of that wait when the folder changes.
            Thread.sleep(300);
            changeGdtIn(new FileSystemResource(newIn));
            // Removes the delay so the import from the new folder is not held up.
            gdtProperties.setWait(0);
            // Written to the old folder after the switch; it must still be there at the end.
            write(IN, stale.getName(), stammdaten("O" + run, "Stale" + run, "Anna"), StandardCharsets.ISO_8859_1);
            String number = "F" + run;
            write(newIn, "moved.gdt", stammdaten(number, "Moved" + run, "Anna"), StandardCharsets.ISO_8859_1);
            waitFor("the import from the new folder", () -> patientRepository.findByExternalPatientNumber(number) != null);
            // Gives a watcher that still read the old folder time to take stale.gdt before the
            // check.
            Thread.sleep(500);
            // the old folder is no longer watched
            assertThat(stale).exists();
        } finally {
            // The properties object is shared with the running server, so wait and folder are
            // restored even when an assertion fails.
            gdtProperties.setWait(0);
            changeGdtIn(inpath);
            Files.deleteIfExists(waiting.toPath());
            Files.deleteIfExists(stale.toPath());
        }
    }

    private void changeGdtIn(Resource inpath) throws Exception {
        // The current config is read before the folder changes, so the event carries it as the old
        // one next to the config read afterwards.
        CubeOSConfig old = cubeOSConfigService.getCurrentConfig();
        gdtProperties.setInpath(inpath);
        // The event bus delivers this on another thread, and the restart cannot be polled for, so
        // a fixed sleep follows.
        asyncEventBus.post(new CubeOSConfigChangedEvent(old, cubeOSConfigService.getCurrentConfig()));
        // the watcher restarts on another thread
        Thread.sleep(2000);
    }

    private Integer position(Worklist worklist, Patient patient) {
        // Today's entries for the patient; more than one would be a duplicate, so the size is
        // asserted before the position is read.
        List<WorklistEntry> entries = worklistEntryRepository.findAllByWorklistAndPatientAndDay(worklist, patient, new Date());
        assertThat(entries).hasSize(1);
        return entries.get(0).getPos();
    }

    /**
     * Writes the records into one file in the GDT in folder, in the default charset IBM437,
     * followed by a record of its own, and waits until the server has imported that one.
     */
    private void importFile(String... records) throws Exception {
        // A fresh number for each call, so the wait cannot be satisfied by a sentinel from an
        // earlier call.
        String sentinel = "S" + UUID.randomUUID().toString().substring(0, 8);
        // The sentinel record comes after the given ones in the same file, so its patient existing
        // means the file has been read.
        write(IN, sentinel + ".gdt", String.join("", records) + stammdaten(sentinel, sentinel, "Sam"), Charset.forName("IBM437"));
        waitFor("the import", () -> patientRepository.findByExternalPatientNumber(sentinel) != null);
    }

    private static String stammdaten(String number, String surname, String givenname) {
        // Birthday 02031990 is the same day as the 1990-03-02 that save stores, which the name and
        // birthday match in the third test relies on.
        return gdt("8000", "6301", "3000", number, "3101", surname, "3102", givenname, "3103", "02031990", "3104", "Dr.", "3110", "2");
    }

    private static String untersuchung(String number, String testIdent) {
        // The value after 8410 is the alias of the worklist the patient is put on; the surname is
        // built from the number, so each patient is distinct.
        return gdt("8000", "6302", "3000", number, "3101", "Worklist" + number, "3102", "Wim", "3103", "02031990", "8410", testIdent);
    }

    /**
     * A null number leaves the patient without an external number.
     */
    private Patient save(String number, String surname) {
        return patientRepository.save(Patient.builder().externalPatientNumber(number).surname(surname).givenname("Anna")
                .gender(Gender.FEMALE).birthday(java.sql.Date.valueOf("1990-03-02")).build());
    }

    private Worklist worklist(String alias) {
        // The alias is what the 8410 values in the records refer to.
        Worklist worklist = new Worklist();
        worklist.setName("Worklist " + alias);
        worklist.setAlias(alias);
        return worklistRepository.save(worklist);
    }

    static File write(File folder, String name, String content, Charset charset) throws Exception {
        File file = new File(folder, name);
        // Files.writeString creates or truncates the file and throws if the charset cannot encode
        // a character.
        Files.writeString(file.toPath(), content, charset);
        return file;
    }
}
