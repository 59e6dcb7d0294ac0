/*
 * Runs a background pipeline for GDT record files. Callers queue files with addIncomingFile, a
 * reader thread parses each file and acts on its records, and any reply built along the way goes
 * through addOutgoingFile to a second thread that writes it out. Patient master data records
 * create or update patients in one transaction, and examination requests also put the patient on a
 * worklist for the current day. Both threads start once the bean's properties are set and are
 * interrupted on destroy; an error in a single file is logged and the thread carries on.
 */
package cylelor.logic.service.export.gdt;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTDatensatzFactory;
import cylelor.model.common.Address;
import cylelor.model.patient.Patient;
import cylelor.model.worklist.Worklist;
import cylelor.model.worklist.WorklistEntry;
import cylelor.repository.patient.PatientRepository;
import cylelor.repository.worklist.WorklistEntryRepository;
import cylelor.repository.worklist.WorklistRepository;
import cylelor.utils.TextHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

@Component
public class GDTWorker implements InitializingBean, DisposableBean {

  private final Logger logger = LoggerFactory.getLogger(GDTWorker.class);

  private GDTInput gdtInput;
  private GDTOutput gdtOutput;
  private GDTDatensatzFactory gdtDatensatzFactory;
  private PatientRepository patientRepository;
  private WorklistRepository worklistRepository;
  private WorklistEntryRepository worklistEntryRepository;
  private TransactionTemplate transactionTemplate;

  /**
   * Unbounded queue fed by addIncomingFile and drained only by the reader thread, so put never
   * blocks and files are handled one at a time in arrival order.
   */
  private final BlockingQueue<QueueIncomingEntry> incomingQueue = new LinkedBlockingQueue<>();

  /**
   * Unbounded queue drained only by the writer thread; the reader thread also fills it through
   * doProcessStammdatenAnfordern, and with no capacity set that put never blocks the reader.
   */
  private final BlockingQueue<QueueOutgoingEntry> outgoingQueue = new LinkedBlockingQueue<>();

  /**
   * Holds the two started threads so destroy can interrupt them.
   */
  private final List<Thread> threads = new ArrayList<>();

  @Override
  public void afterPropertiesSet() throws Exception {
    // Reader thread: an interrupt while waiting in take ends the loop, while any other failure
    // while processing one file is logged and the next file is taken.
    start(new Thread(new Runnable() {
      @Override public void run() {
        for (;;) {
          try {
            QueueIncomingEntry entry = incomingQueue.take();
            File file = entry.getFile();
            String encoding = entry.getEncoding();
            try {
              // A null or empty encoding means gdtInput detects the encoding from the file itself.
              if (TextHelper.isNotNullOrEmpty(encoding)) {
                processIncomingFile(file, encoding);
              } else {
                processIncomingFile(file);
              }
            } catch (Throwable t) {
              logger.error("Fehler beim Einlesen", t);
            }
          } catch (InterruptedException ex) {
            break;
          }
        }
      }
    }));

    // Writer thread with the same loop shape, writing each queued reply with gdtOutput in the
    // order it was queued.
    start(new Thread(new Runnable() {
      @Override
      public void run() {
        for (; ; ) {
          try {
            QueueOutgoingEntry entry = outgoingQueue.take();
            GDTFile gdtFile = entry.getFile();
            try {
              gdtOutput.writeGDTFile(gdtFile);
            } catch (Throwable t) {
              logger.error("Fehler beim Schreiben", t);
            }
          } catch (InterruptedException ex) {
            break;
          }
        }
      }
    }));
  }

  /**
   * Records the thread before starting it, so destroy always reaches it.
   */
  private void start(Thread thread) {
    threads.add(thread);
    thread.start();
  }

  /**
   * Interrupts both threads, so they end when the context closes.
   */
  @Override
  public void destroy() {
    threads.forEach(Thread::interrupt);
  }

  public void addIncomingFile(File file) throws Exception {
    addIncomingFile(file, null);
  }

  /**
   * encoding may be null, in which case it is detected when the file is processed; with an
   * unbounded queue, put only fails if the calling thread is interrupted.
   */
  public void addIncomingFile(File file, String encoding) throws Exception {
    incomingQueue.put(new QueueIncomingEntry(file, encoding));
  }

  public void addOutgoingFile(GDTFile file) throws Exception {
    outgoingQueue.put(new QueueOutgoingEntry(file));
  }

  private void processIncomingFile(File file) throws Exception {
    processIncomingFile(file, gdtInput.getFileEncoding(file));
  }

  private void processIncomingFile(File file, String sEncoding) throws Exception {
    GDTFile gdtFile = gdtInput.parseGDTFile(file, sEncoding);
    logger.info("Verarbeite Datei: " + file.getName());
    processImportGDTFile(gdtFile);
    logger.info("Fertig: " + file.getName());
  }

  /**
   * Dispatches each record by its Satzart. Records failing isValid and Satzart values without a
   * case are skipped, and each cast relies on the parsed record having the class that matches its
   * Satzart.
   */
  private void processImportGDTFile(GDTFile gdtFile) throws Exception {
    for (GDTDatensatz datensatz : gdtFile.getGDTDatensaetze()) {
      if (!datensatz.isValid()) {
        continue;
      }

      switch (datensatz.getSatzart()) {
        case STAMMDATEN_ANFORDERN_6300:
          doProcessStammdatenAnfordern((GDTDatensatzStammdatenAnfordern) datensatz);
          break;
        case STAMMDATEN_UEBERMITTELN_6301:
          doProcessStammdatenUebermitteln((GDTDatensatzStammdatenUebermitteln) datensatz);
          break;
        case NEUE_UNTERSUCHUNG_ANFORDERN_6302:
          doProcessUntersuchungAnfordern((GDTDatensatzNeueUntersuchungAnfordern) datensatz);
          break;
        case DATEN_UNTERSUCHUNG_ANZEIGEN_6311:
          doProcessUntersuchungAnzeigen((GDTDatensatzUntersuchungAnzeigen) datensatz);
          break;
      }
    }
  }

  /**
   * Answers a patient data request by looking the patient up by external number, then by internal
   * UUID, and queuing a STAMMDATEN_UEBERMITTELN_6301 reply. Unlike getOrCreatePatient it never
   * creates or changes a patient, and with no match nothing is sent; e.g. for number "123" the
   * external lookup misses, UUID.fromString throws, and no reply follows.
   */
  private void doProcessStammdatenAnfordern(GDTDatensatzStammdatenAnfordern datensatz) throws Exception {
    Patient patient = patientRepository.findByExternalPatientNumber(datensatz.getPatientenNummer());
    if (patient == null) {
      // nicht uuid-konform -> fehlschlag
      try {
        patient = patientRepository.findById(UUID.fromString(datensatz.getPatientenNummer())).orElse(null);
      } catch(IllegalArgumentException ex) {}
    }
    if (patient != null) {
      GDTDatensatzStammdatenUebermitteln patientenDaten = (GDTDatensatzStammdatenUebermitteln) gdtDatensatzFactory.fromSatzart(GDTSatzart.STAMMDATEN_UEBERMITTELN_6301);

      // The reply echoes the requested number, not the number stored on the patient, which differs
      // after a UUID match.
      patientenDaten.setPatientenNummer(datensatz.getPatientenNummer());
      patientenDaten.setPatientenName(patient.getSurname());
      patientenDaten.setPatientenVorname(patient.getGivenname());
      patientenDaten.setPatientenTitel(patient.getTitle());
      patientenDaten.setPatientenGeburtstag(patient.getBirthday());
      patientenDaten.setPatientenGeschlecht(patient.getGender());

      Address address = patient.getAddress();
      // Street, postal code and city stay unset when the patient has no address.
      if (address != null) {
        patientenDaten.setPatientenStrasse(address.getLine1());
        patientenDaten.setPatientenPlzUndWohnort(address.getPostalCode(), address.getCity());
      }

      addOutgoingFile(gdtOutput.createNewGDTFile(patientenDaten));
    }
  }

  private void doProcessStammdatenUebermitteln(GDTDatensatzStammdatenUebermitteln datensatz) {
    getOrCreatePatient(datensatz);
  }

  /**
   * Ensures the patient exists, then adds them once per day to the worklist whose alias equals the
   * test ident, falling back to the system default worklist when the ident is empty or no alias
   * matches.
   */
  private void doProcessUntersuchungAnfordern(GDTDatensatzNeueUntersuchungAnfordern datensatz) {
    Patient patient = getOrCreatePatient(datensatz);
    // Null only when the name match was ambiguous; then no entry is made.
    if (patient == null) {
      return;
    }

    Date day = new Date();
    Worklist worklist = null;
    String testIdent = datensatz.getTestIdent();
    if (TextHelper.isNotNullOrEmpty(testIdent)) {
      List<Worklist> lst = worklistRepository.findByAlias(testIdent);
      if (!lst.isEmpty()) {
        // Several worklists can share an alias; the first one returned is used.
        worklist = lst.get(0);
      }
    }
    if (worklist == null) {
      worklist = worklistRepository.getSystemDefaultWorklist();
    }

    // If the repository already reports an entry for this worklist, patient and day, nothing is
    // inserted and that fact is logged instead.
    if (worklistEntryRepository.findAllByWorklistAndPatientAndDay(worklist, patient, day).isEmpty()) {
      WorklistEntry entry = new WorklistEntry();
      entry.setDay(day);
      entry.setPatient(patient);
      entry.setWorklist(worklist);

      // The new entry goes one past the largest position findMaxPosition reports, or to 1 when it
      // returns null; e.g. a reported maximum of 4 gives pos 5.
      Integer nPos = worklistEntryRepository.findMaxPosition(day, worklist, false);
      entry.setPos((nPos == null) ? 1 : (nPos + 1));

      worklistEntryRepository.save(entry);

      // After the insert, every done entry of the same day and worklist is moved up by one, walked
      // from the highest pos down; e.g. done entries at 5 and 6 become 6 and 7.
      Sort sort = Sort.by(
        new Sort.Order(Sort.Direction.DESC, "pos")
      );
      for (WorklistEntry tmpEntry : worklistEntryRepository.findAllByDayAndWorklistAndDoneIsTrue(day, worklist, sort)) {
        tmpEntry.setPos(tmpEntry.getPos() + 1);
        worklistEntryRepository.save(tmpEntry);
      }

      // Pushes the new entry and the shifted positions to the database before returning.
      worklistEntryRepository.flush();
    } else {
      logger.info("Patient '" + patient.getExternalPatientNumber() + "' is already on worklist '" + worklist.getName() + "' for '" + DateFormat.getDateInstance().format(day) + "'");
    }
  }

  private void doProcessUntersuchungAnzeigen(GDTDatensatzUntersuchungAnzeigen datensatz) {
  }

  /**
   * Tries the external number, then the internal UUID, then the native query, then an exact given
   * name, surname and birthday match. Returns null without saving only when that name match is
   * ambiguous. Runs in one transaction, so a deleted patient found by the native query stays
   * managed and is saved as the same row.
   */
  private Patient getOrCreatePatient(GDTDatensatz datensatz) {
    return transactionTemplate.execute(status -> doGetOrCreatePatient(datensatz));
  }

  private Patient doGetOrCreatePatient(GDTDatensatz datensatz) {
    Patient patient = null;

    String patientenNummer = datensatz.getPatientenNummer();
    String surname = datensatz.getPatientenName();
    String givenname = datensatz.getPatientenVorname();
    Date birthday = datensatz.getPatientenGeburtstag();

    // An empty patient number skips all three number lookups and goes straight to the name match.
    if (TextHelper.isNotNullOrEmpty(patientenNummer)) {
      patient = patientRepository.findByExternalPatientNumber(patientenNummer);

      if (patient == null) {
        // A number that is not a UUID, e.g. "A-17", makes UUID.fromString throw; the exception is
        // dropped and the native query is tried next.
        try {
          patient = patientRepository.findById(UUID.fromString(patientenNummer)).orElse(null);
        } catch(IllegalArgumentException ex) {}

        // try finding native query
        if (patient == null) {
          patient = patientRepository.findByExternalPatientNumberNative(patientenNummer);
        }
      }
    }

    if (patient == null) {
      List<Patient> listPatients = patientRepository.findByGivennameAndSurnameAndBirthday(givenname, surname, birthday);
      switch (listPatients.size()) {
        case 0:
          break;
        case 1: {
          Patient matchedPatient = listPatients.get(0);
          // A single match that already carries an external number is not adopted, so patient
          // stays null and a new patient with the same name and birthday is created below.
          if (TextHelper.isNullOrEmpty(matchedPatient.getExternalPatientNumber())) {
            // single match without external number: adopt it
            logger.info(String.format("Patients found for: givenname=%s, surname=%s, birthday=%tF, updating data with external number: %s", givenname, surname, birthday, patientenNummer));
            patient = matchedPatient;
            patient.setExternalPatientNumber(patientenNummer);
          }
        } break;
        default:
          // ambiguous match, duplicate patient
          logger.warn(String.format("Multiple patients found for: givenname=%s, surname=%s, birthday=%tF", givenname, surname, birthday));
          return null;
      }
    }

    // A new patient takes the record's number, which is null or empty when the record carried
    // none.
    if (patient == null) {
      patient = new Patient();
      patient.setExternalPatientNumber(patientenNummer);
    }

    // Every path reaching here overwrites the demographic fields with the record's values, nulls
    // included, and replaces the address with a fresh object.
    patient.setSurname(surname);
    patient.setGivenname(givenname);
    patient.setBirthday(birthday);
    patient.setGender(datensatz.getPatientenGeschlecht());
    patient.setTitle(datensatz.getPatientenTitel());

    Address address = new Address();
    address.setCity(datensatz.getPatientenWohnort());
    address.setPostalCode(datensatz.getPatientenPlz());
    address.setLine1(datensatz.getPatientenStrasse());

    patient.setAddress(address);
    // Clearing the deleted flag makes a patient found by the native query active again.
    patient.setDeleted(false);

    // Returns the saved instance, which the worklist code then attaches to its entry.
    return patientRepository.saveAndFlush(patient);
  }

  /**
   * All collaborators come in through the constructor and are assigned once.
   */
  public GDTWorker(
    final GDTInput gdtInput,
    final GDTOutput gdtOutput,
    final GDTDatensatzFactory gdtDatensatzFactory,
    final PatientRepository patientRepository,
    final WorklistRepository worklistRepository,
    final WorklistEntryRepository worklistEntryRepository,
    final TransactionTemplate transactionTemplate
  ) {
    this.gdtInput = gdtInput;
    this.gdtOutput = gdtOutput;
    this.gdtDatensatzFactory = gdtDatensatzFactory;
    this.patientRepository = patientRepository;
    this.worklistRepository = worklistRepository;
    this.worklistEntryRepository = worklistEntryRepository;
    this.transactionTemplate = transactionTemplate;
  }

  /**
   * Pairs a queued file with its optional encoding; a null encoding means detect it.
   */
  private static class QueueIncomingEntry {

    private File file;
    private String encoding;

    public QueueIncomingEntry(File file, String encoding) {
      this.file = file;
      this.encoding = encoding;
    }

    public File getFile() {
      return file;
    }

    public String getEncoding() {
      return encoding;
    }
  }

  /**
   * Wraps one reply file waiting for the writer thread.
   */
  private static class QueueOutgoingEntry {

    private GDTFile file;

    public QueueOutgoingEntry(GDTFile file) {
      this.file = file;
    }

    public GDTFile getFile() {
      return file;
    }
  }
}
