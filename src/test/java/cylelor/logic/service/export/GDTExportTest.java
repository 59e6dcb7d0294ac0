/*
 * Saves a patient with image groups and JPEG images through the repositories, runs GDTExport, then
 * parses the numbered files in the out folder back into records with the GDT factory. Each test
 * first empties that folder and waits for a file to appear before reading it. One test checks
 * every field of a single image's record and the image file written beside it. The other checks
 * that group exports write one record per image and use the lowest free file number.
 */
package cylelor.logic.service.export;

import static org.assertj.core.api.Assertions.assertThat;

import cylelor.IntegrationTest;
import cylelor.integrations.gdt.GDTBehandlungsdatenDatei;
import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTDatensatzFactory;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.integrations.gdt.GDTZeile;
import cylelor.logic.service.export.gdt.GDTSatzart;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.common.Address;
import cylelor.model.common.Gender;
import cylelor.model.diagnoses.Diagnosis;
import cylelor.model.image.ImageType;
import cylelor.model.patient.Patient;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.patientimage.PatientImage;
import cylelor.repository.patient.PatientRepository;
import cylelor.repository.patientimage.ImageGroupRepository;
import cylelor.repository.patientimage.PatientImageRepository;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Images exported into the GDT out folder, as the practice software reads them.
 */
class GDTExportTest extends IntegrationTest {

    /**
     * Emptied before each test so numbering starts at 001 and no earlier file is read.
     */
    private static final File OUT = new File(TEST_DATA, "gdt/out");
    /**
     * Image content that must come back byte for byte in the file written beside the record.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};

    @Autowired
    private GDTExport gdtExport;
    @Autowired
    private GDTDatensatzFactory gdtDatensatzFactory;
    @Autowired
    private CubeFileService cubeFileService;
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
     * Fixed creation time of every image; the record's date and time fields and the file
     * description are compared with it after formatting.
     */
    private final Date taken = new Date(1764580830000L);

    @BeforeEach
    void emptyOutFolder() throws Exception {
        FileUtils.cleanDirectory(OUT);
    }

    @Test
    void singleImageIsWrittenAsOneRecordWithItsDataBesideIt() throws Exception {
        Patient patient = patient();
        ImageGroup group = group(patient, null);
        PatientImage image = image(group, "Irregular border\n\nDark spots");

        gdtExport.exportSingleImage(patientImageRepository.findById(image.getId()).orElseThrow(), "de");

        GDTDatensatz record = records("CUBEOUT.001").get(0);
        // A single image gives a record of kind 6310 carrying the patient's number, name, gender,
        // postal code and street.
        assertThat(record.getSatzart()).isEqualTo(GDTSatzart.DATEN_UNTERSUCHUNG_UEBERMITTELN_6310);
        assertThat(record.getPatientenNummer()).isEqualTo(patient.getExternalPatientNumber());
        assertThat(record.getPatientenName()).isEqualTo("Export");
        assertThat(record.getPatientenGeschlecht()).isEqualTo(Gender.MALE);
        assertThat(record.getPatientenPlz()).isEqualTo("80331");
        assertThat(record.getPatientenStrasse()).isEqualTo("Marienplatz 8");
        // A row holding IMAGEGROUP followed by the group id links the record to its group.
        assertThat(record.getDataRows()).extracting(GDTZeile::getValue).containsSubsequence("IMAGEGROUP", group.getId().toString());
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy HHmmss");
        // Date and time go into separate fields, as ddMMyyyy and HHmmss.
        assertThat(record.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TAG) + " " + record.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_UHRZEIT))
                .isEqualTo(format.format(taken));
        // The findings text is the group description followed by the image description's lines,
        // with the blank line dropped.
        assertThat(record.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_BEFUND)).isEqualTo("Lesion on the back\nIrregular border\nDark spots");
        // Diagnoses are joined by newlines; one with a code is written as code, dash, text, and
        // one without as text only.
        assertThat(record.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_DIAGNOSE)).isEqualTo("D22.5 - Melanocytic naevus\nSeborrhoeic keratosis");

        // Attached files are keyed by image id, named by that id plus .jpg, and written into the
        // out folder.
        GDTBehandlungsdatenDatei datei = record.getBehandlungsdatenDateien().get(image.getId().toString());
        assertThat(datei.getFormat()).isEqualTo("JPEG");
        assertThat(datei.getInhalt()).isEqualTo("Image of " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(taken));
        assertThat(datei.getVerweis()).isEqualTo(image.getId() + ".jpg");
        assertThat(Files.readAllBytes(new File(OUT, datei.getVerweis()).toPath())).isEqualTo(JPEG);
    }

    @Test
    void imageGroupsAreWrittenAsOneRecordPerImageIntoTheNextFreeFile() throws Exception {
        Patient patient = patient();
        ImageGroup first = group(patient, null);
        ImageGroup second = group(patient, null);
        PatientImage a = image(first, null);
        PatientImage b = image(first, null);
        PatientImage c = image(second, null);
        image(group(patient, first), null);
        // With 001, 002 and 004 taken, the first export goes to 003, and the second then skips 003
        // and 004 and lands on 005.
        for (String existing : new String[] {"CUBEOUT.001", "CUBEOUT.002", "CUBEOUT.004"}) {
            Files.writeString(new File(OUT, existing).toPath(), "");
        }

        // the image groups of the patient, without the child group
        inTransaction(() -> gdtExport.exportPatientImageGroups(patientRepository.findById(patient.getId()).orElseThrow(), Locale.GERMAN));
        assertThat(exportedImages("CUBEOUT.003")).containsExactlyInAnyOrder(a.getId().toString(), b.getId().toString(), c.getId().toString());

        inTransaction(() -> gdtExport.exportImageGroups(List.of(imageGroupRepository.findById(second.getId()).orElseThrow()), "en"));
        // Exporting only the second group gives only its image c.
        assertThat(exportedImages("CUBEOUT.005")).containsExactly(c.getId().toString());
    }

    /**
     * Lets export calls that throw checked exceptions run inside the transaction callback.
     */
    private interface Export {
        void run() throws Exception;
    }

    /**
     * The image groups' images are loaded lazily, as within a request.
     */
    private void inTransaction(Export export) {
        transactionTemplate.executeWithoutResult(status -> {
            try {
                export.run();
            } catch (Exception e) {
                // Checked exceptions are rethrown unchecked so they fail the test instead of being
                // lost.
                throw new IllegalStateException(e);
            }
        });
    }

    private List<String> exportedImages(String file) throws Exception {
        // Collects the image ids of all attached files across every record in the file.
        return records(file).stream().flatMap(record -> record.getBehandlungsdatenDateien().keySet().stream()).collect(Collectors.toList());
    }

    private List<GDTDatensatz> records(String name) throws Exception {
        File file = new File(OUT, name);
        // The file is parsed only after it exists, and it is read as ISO-8859-1.
        waitFor(name, file::exists);
        return gdtDatensatzFactory.fromInputStream(new FileInputStream(file), "ISO-8859-1");
    }

    private Patient patient() {
        // The external number includes nanoTime, so each patient's number differs from those saved
        // earlier.
        Patient patient = Patient.builder().externalPatientNumber("E" + System.nanoTime()).surname("Export").givenname("Emil")
                .gender(Gender.MALE).birthday(java.sql.Date.valueOf("1960-07-08")).build();
        Address address = new Address();
        address.setLine1("Marienplatz 8");
        address.setPostalCode("80331");
        address.setCity("München");
        patient.setAddress(address);
        return patientRepository.save(patient);
    }

    private ImageGroup group(Patient patient, ImageGroup parent) {
        ImageGroup group = new ImageGroup();
        group.setPatient(patient);
        group.setParentImageGroup(parent);
        // Every group gets the same description, which opens each record's findings text.
        group.setDescription("Lesion on the back");
        return imageGroupRepository.save(group);
    }

    private PatientImage image(ImageGroup group, String description) throws Exception {
        Diagnosis coded = new Diagnosis();
        coded.setCode("D22.5");
        coded.setShortText("Melanocytic naevus");
        Diagnosis uncoded = new Diagnosis();
        uncoded.setShortText("Seborrhoeic keratosis");
        // Both diagnoses are persisted in their own transaction before the image refers to them.
        transactionTemplate.executeWithoutResult(status -> {
            entityManager.persist(coded);
            entityManager.persist(uncoded);
        });
        // The image file is created from the test bytes with the JPEG content type.
        return patientImageRepository.save(PatientImage.builder().imageGroup(group).imageType(ImageType.JPEG).createdAt(taken)
                .description(description).file(cubeFileService.createNewCubeFile(JPEG, "image/jpeg"))
                .diagnoses(List.of(coded, uncoded)).build());
    }
}
