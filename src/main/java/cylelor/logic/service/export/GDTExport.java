/*
 * Turns patient images into GDT records of Satzart 6310 and queues them as outgoing GDT files.
 * Each public entry point takes either a locale string, which falls back to "en" when null or
 * empty, or a Locale. Each also takes a patient, a list of image groups or a single image, and
 * every path ends in convertImageToDatensatz, which builds one record per image. For each image
 * the binary is first written out through gdtOutput, and the returned path goes into the record's
 * file entry. Group exports gather all records into one file, while a single-image export yields a
 * file with one record.
 */
package cylelor.logic.service.export;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTDatensatzFactory;
import cylelor.logic.service.export.gdt.GDTDatensatzUntersuchungUebermitteln;
import cylelor.logic.service.export.gdt.GDTFile;
import cylelor.logic.service.export.gdt.GDTOutput;
import cylelor.logic.service.export.gdt.GDTSatzart;
import cylelor.logic.service.export.gdt.GDTWorker;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.common.Address;
import cylelor.model.diagnoses.Diagnosis;
import cylelor.model.patient.Patient;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.patientimage.PatientImage;
import cylelor.repository.image.Imageable;
import cylelor.repository.patientimage.ImageGroupRepository;
import cylelor.utils.TextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service
public class GDTExport {

  /**
   * Resolves the localized date text that is stored as the file content description of each image.
   */
  private MessageSource     messageSource;
  private GDTWorker         gdtWorker;
  private GDTOutput         gdtOutput;
  private GDTDatensatzFactory gdtDatensatzFactory;
  private CubeFileService   cubeFileService;
  private ImageGroupRepository imageGroupRepository;

  public void exportPatientImageGroups(Patient patient, String sLocale) throws Exception {
    sLocale = TextHelper.isNotNullOrEmpty(sLocale) ? sLocale : "en";
    exportPatientImageGroups(patient, new Locale(sLocale));
  }

  public void exportPatientImageGroups(Patient patient, Locale locale) throws Exception {
    // All image groups of the patient go into a single GDT file.
    exportImageGroups(imageGroupRepository.findByPatient(patient), locale);
  }

  public void exportImageGroups(List<ImageGroup> imageGroups, String sLocale) throws Exception {
    sLocale = TextHelper.isNotNullOrEmpty(sLocale) ? sLocale : "en";
    exportImageGroups(imageGroups, new Locale(sLocale));
  }

  /**
   * Builds one GDTFile for the images of all given groups together; an empty group list still
   * passes an empty record list to createNewGDTFile.
   */
  public void exportImageGroups(List<ImageGroup> imageGroups, Locale locale) throws Exception {
    List<GDTDatensatz> lst = new ArrayList<>();
    for (ImageGroup imageGroup : imageGroups) {
      lst.addAll(convertImagesToDatensaetzen(imageGroup.getPatientImages(), locale));
    }

    GDTFile gdtFile = gdtOutput.createNewGDTFile(lst);
    // The file is only handed to the worker's outgoing queue here, not sent directly.
    gdtWorker.addOutgoingFile(gdtFile);
  }

  public void exportSingleImage(PatientImage patientImage, String sLocale) throws Exception {
    sLocale = TextHelper.isNotNullOrEmpty(sLocale) ? sLocale : "en";
    exportSingleImage(patientImage, new Locale(sLocale));
  }

  public void exportSingleImage(PatientImage patientImage, Locale locale) throws Exception {
    GDTDatensatzUntersuchungUebermitteln datensatz = convertImageToDatensatz(patientImage, locale);
    GDTFile gdtFile = gdtOutput.createNewGDTFile(datensatz);
    gdtWorker.addOutgoingFile(gdtFile);
  }

  /**
   * Copies patient master data into the record; when the external patient number is null or empty
   * the database id is used, e.g. id 42 gives patient number "42".
   */
  private void addPatientToDatensatz(GDTDatensatzUntersuchungUebermitteln datensatz, Patient patient) {
    //PatientenNummer
    String sPatientenNummer = patient.getExternalPatientNumber();
    if (TextHelper.isNullOrEmpty(sPatientenNummer)) {
      sPatientenNummer = patient.getId().toString();
    }
    datensatz.setPatientenNummer(sPatientenNummer);

    datensatz.setPatientenName(patient.getSurname());
    datensatz.setPatientenVorname(patient.getGivenname());
    datensatz.setPatientenTitel(patient.getTitle());
    datensatz.setPatientenGeburtstag(patient.getBirthday());
    datensatz.setPatientenGeschlecht(patient.getGender());
    Address address = patient.getAddress();
    // Street, postal code and city are only set when an address exists; otherwise those fields
    // stay unset.
    if (address != null) {
      datensatz.setPatientenStrasse(address.getLine1());
      datensatz.setPatientenPlzUndWohnort(address.getPostalCode(), address.getCity());
    }
  }

  private List<GDTDatensatzUntersuchungUebermitteln> convertImagesToDatensaetzen(Set<PatientImage> patientImages, Locale locale) throws Exception {
    List<GDTDatensatzUntersuchungUebermitteln> lst = new ArrayList<>();
    for (PatientImage patientImage : patientImages) {
      lst.add(convertImageToDatensatz(patientImage, locale));
    }
    return lst;
  }

  /**
   * Builds one 6310 record for an image; the cast assumes the factory returns a
   * GDTDatensatzUntersuchungUebermitteln for this Satzart. The patient data comes from the image's
   * own group, not from any patient passed to the public methods.
   */
  private GDTDatensatzUntersuchungUebermitteln convertImageToDatensatz(PatientImage patientImage, Locale locale) throws Exception {
    GDTDatensatzUntersuchungUebermitteln datensatz = (GDTDatensatzUntersuchungUebermitteln)gdtDatensatzFactory.fromSatzart(GDTSatzart.DATEN_UNTERSUCHUNG_UEBERMITTELN_6310);
    ImageGroup imageGroup = patientImage.getImageGroup();
    addPatientToDatensatz(datensatz, imageGroup.getPatient());
    // On a freshly created record this takes the first free category slot, so the group id always
    // sits in the first category pair.
    datensatz.addKategorie("IMAGEGROUP", imageGroup.getId().toString());
    datensatz.setBehandlungsdatum(patientImage.getCreatedAt());

    //Dateiname aus der Bild-Id und der zum Bildtyp passenden Dateiendung
    String filename = String.format("%1$s.%2$s", patientImage.getId().toString(), getFilenameExtension(patientImage));
    // The image data is copied out before the file entry is added, because the entry needs the
    // path returned by writeDataFile.
    String pfad = gdtOutput.writeDataFile(cubeFileService.getInputStream(patientImage.getFile()), filename);

    // The creation date is passed as the first message argument, so its formatting follows the
    // message pattern for the given locale.
    String inhalt = messageSource.getMessage("image.export.gdtdate", new Object[] { patientImage.getCreatedAt() }, locale);
    datensatz.addDatei(patientImage.getId().toString(), patientImage.getImageType().toString() , inhalt, pfad);

    //TODO: check for null values
    if (TextHelper.isNotNullOrEmpty(patientImage.getImageGroup().getDescription())) {
      // Trims, then splits on runs of line breaks so empty lines vanish; "a\r\n\r\nb" gives the
      // two findings "a" and "b". Group description lines come before the image's own lines.
      String[] descs = patientImage.getImageGroup().getDescription().trim().split("\\R+");
      for (String desc : descs) {
        datensatz.addBefund(desc);
      }
    }

    if (TextHelper.isNotNullOrEmpty(patientImage.getDescription())) {
      String[] descs = patientImage.getDescription().trim().split("\\R+");
      for (String desc : descs) {
        datensatz.addBefund(desc);
      }
    }

    // Null entries are skipped; a diagnosis with code "J45" and short text "Asthma" becomes "J45 -
    // Asthma", and without a code only the short text is used.
    for (Diagnosis diag : patientImage.getDiagnoses()) {
      if (diag == null) continue;
      StringBuilder sbDiag = new StringBuilder();
      if (TextHelper.isNotNullOrEmpty(diag.getCode())) {
        sbDiag.append(diag.getCode()).append(" - ");
      }
      sbDiag.append(diag.getShortText());
      datensatz.addDiagnose(sbDiag.toString());
    }

    return datensatz;
  }

  /**
   * Maps JPEG, PNG and GIF to their usual extensions and every other image type to "raw".
   */
  private String getFilenameExtension(Imageable image) {
    switch (image.getImageType()) {
      case JPEG:
        return "jpg";
      case PNG:
        return "png";
      case GIF:
        return "gif";
      default:
        return "raw";
    }
  }

  /**
   * All collaborators are supplied through constructor injection by Spring.
   */
  public GDTExport(final MessageSource messageSource,
                   final GDTWorker gdtWorker,
                   final GDTOutput gdtOutput,
                   final GDTDatensatzFactory gdtDatensatzFactory,
                   final CubeFileService cubeFileService,
                   final ImageGroupRepository imageGroupRepository)
  {
    this.messageSource = messageSource;
    this.gdtWorker = gdtWorker;
    this.gdtOutput = gdtOutput;
    this.gdtDatensatzFactory = gdtDatensatzFactory;
    this.cubeFileService = cubeFileService;
    this.imageGroupRepository = imageGroupRepository;
  }
}
