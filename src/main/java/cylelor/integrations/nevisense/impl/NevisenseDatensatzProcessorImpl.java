/*
 * Turns a GDT record returned by a Nevisense device into a stored NevisenseAnalysis linked to an
 * image group. processDatensatzFromDevice first runs validateDatensatz, which finds the image
 * group from the test identifier, only warns about patient data that differs, and rejects a record
 * already stored for the same image group and examination time. doProcessDatensatz then downloads
 * the single referenced pictogram over FTP into a temporary file. processNevisenseResult stores it
 * as a cube file and saves the analysis, and only after that is the remote file deleted.
 */
package cylelor.integrations.nevisense.impl;

import cylelor.integrations.gdt.GDTBehandlungsdatenDatei;
import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.integrations.nevisense.NevisenseDatensatzProcessor;
import cylelor.integrations.nevisense.NevisenseFileHandler;
import cylelor.integrations.nevisense.exceptions.NevisenseDatensatzAlreadyProcessedException;
import cylelor.integrations.nevisense.exceptions.NevisenseException;
import cylelor.logic.service.image.CubeFileService;
import cylelor.model.image.CubeFile;
import cylelor.model.nevisense.NevisenseAnalysis;
import cylelor.model.nevisense.NevisenseDevice;
import cylelor.model.patient.Patient;
import cylelor.model.patientimage.ImageGroup;
import cylelor.repository.nevisense.NevisenseAnalysisRepository;
import cylelor.repository.patientimage.ImageGroupRepository;
import cylelor.utils.TextHelper;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NevisenseDatensatzProcessorImpl implements NevisenseDatensatzProcessor {

	private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyyyy");

	private final NevisenseAnalysisRepository nevisenseAnalysisRepository;
	private final ImageGroupRepository imageGroupRepository;
	private final NevisenseFileHandler nevisenseFileHandler;
	private final CubeFileService cubeFileService;

	public NevisenseDatensatzProcessorImpl(NevisenseAnalysisRepository nevisenseAnalysisRepository,
			ImageGroupRepository imageGroupRepository, NevisenseFileHandler nevisenseFileHandler,
			CubeFileService cubeFileService) {
		this.nevisenseAnalysisRepository = nevisenseAnalysisRepository;
		this.imageGroupRepository = imageGroupRepository;
		this.nevisenseFileHandler = nevisenseFileHandler;
		this.cubeFileService = cubeFileService;
	}

	@Override
	public void processDatensatzFromDevice(NevisenseDevice device, GDTDatensatz datensatz) throws NevisenseException {
		LOG.info("processing nevisense datensatz");
		try {
			Objects.requireNonNull(device);
			Objects.requireNonNull(datensatz);
			validateDatensatz(datensatz);
			doProcessDatensatz(device, datensatz);
		} catch (NevisenseDatensatzAlreadyProcessedException e) {
			LOG.info("skipping nevisense datensatz", e);
		} catch (NevisenseException e) {
			throw e;
		} catch (Exception e) {
			throw new NevisenseException(e);
		}
	}

	/**
	 * Only a missing test identifier, an unknown image group, a missing patient or an existing
	 * analysis stop processing here. A differing patient number, name, birthday or gender is only
	 * logged.
	 */
	protected void validateDatensatz(GDTDatensatz datensatz) throws NevisenseException {
		String testIdent = datensatz.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT);
		if (testIdent == null) {
			throw new NevisenseException("GDTDatensatz is missing required field BEHANDLLUNGSDATEN_TESTIDENT");
		}
		ImageGroup ig = imageGroupRepository.findByShortIdentifier(testIdent);
		if (ig == null) {
			throw new NevisenseException("no image group found for testIdent " + testIdent);
		}
		Patient patient = ig.getPatient();
		if (patient == null) {
			throw new NevisenseException("image group " + ig.getId() + " does not have an associated patient");
		}
		// This follows the factory: the expected number is the external patient number when set,
		// otherwise the external ID as text.
		if (TextHelper.isNullOrEmpty(patient.getExternalPatientNumber())) {
			if (!patient.getExternalId().toString().equals(datensatz.getPatientenNummer())) {
				LOG.warn("patient external ID does not match datensatz, expected {}, got {}", patient.getExternalId(),
						datensatz.getPatientenNummer());
			}
		} else {
			if (!patient.getExternalPatientNumber().equals(datensatz.getPatientenNummer())) {
				LOG.warn("patient external patient number does not match datensatz, expected {}, got {}",
						patient.getExternalPatientNumber(), datensatz.getPatientenNummer());
			}
		}
		// Each field is compared only when the patient has a value for it, so a null field on the
		// patient never produces a warning.
		if (patient.getSurname() != null && !patient.getSurname().equals(datensatz.getPatientenName())) {
			LOG.warn("patient surname does not match datensatz, expected {}, got {}", patient.getSurname(),
					datensatz.getPatientenName());
		}
		if (patient.getGivenname() != null && !patient.getGivenname().equals(datensatz.getPatientenVorname())) {
			LOG.warn("patient given name does not match datensatz, expected {}, got {}", patient.getGivenname(),
					datensatz.getPatientenVorname());
		}
		if (patient.getBirthday() != null && !patient.getBirthday().equals(datensatz.getPatientenGeburtstag())) {
			LOG.warn("patient birthday does not match datensatz, expected {}, got {}", patient.getBirthday(),
					datensatz.getPatientenGeburtstag());
		}
		if (patient.getGender() != null && !patient.getGender().equals(datensatz.getPatientenGeschlecht())) {
			LOG.warn("patient gender does not match datensatz, expected {}, got {}", patient.getGender(),
					datensatz.getPatientenGeschlecht());
		}
		ZonedDateTime examinationDateTime = getExaminationDateTime(datensatz);
		if (examinationDateTime == null) {
			throw new NevisenseException("GDTDatensatz is missing required examination date and time fields");
		}
		// The deduplication key is the image group plus the exact examination date-time, so a
		// second record for the same lesion at another time is stored as a new analysis.
		List<NevisenseAnalysis> existingAnalyses = nevisenseAnalysisRepository.findByImageGroupAndExaminationDate(ig,
				examinationDateTime);
		if (existingAnalyses != null && !existingAnalyses.isEmpty()) {
			throw new NevisenseDatensatzAlreadyProcessedException("found existing analysis for image group "
					+ ig.getId() + " and examination date " + examinationDateTime);
		}
	}

	/**
	 * The record must carry exactly one file reference. Zero or several raise NevisenseException
	 * before anything is downloaded.
	 */
	protected void doProcessDatensatz(NevisenseDevice device, GDTDatensatz datensatz) throws Exception {
		String method = datensatz.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG);
		String testIdent = datensatz.getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT);
		ZonedDateTime examinationDateTime = getExaminationDateTime(datensatz);
		// search for the reference to the pictogram file
		Map<String, GDTBehandlungsdatenDatei> dateien = datensatz.getBehandlungsdatenDateien();
		if (dateien.isEmpty()) {
			throw new NevisenseException("GDTDatensatz does not contain any pictogram file reference");
		}
		if (dateien.size() > 1) {
			throw new NevisenseException("GDTDatensatz contains multiple pictogram file references, expected only one");
		}
		GDTBehandlungsdatenDatei pictogram = dateien.values().iterator().next();
		// download the file from the device
		String extension = pictogram.getVerweis().substring(pictogram.getVerweis().lastIndexOf("."));
		File localFile = File.createTempFile("nevisense_", extension);
		// The remote delete comes after the save, so a failure while downloading or storing leaves
		// the file on the device; the local temp file is removed in every case.
		try {
			// The device's outgoing directory and the reference are joined with "/", so "out" and
			// "result.png" give "out/result.png".
			String remoteFilePath = device.getOutgoingPath() + "/" + pictogram.getVerweis();
			nevisenseFileHandler.downloadFile(device.getHostname(), device.getPort(), device.getUsername(),
					device.getPassword(), localFile, remoteFilePath);
			// process the result
			processNevisenseResult(device, examinationDateTime, method, testIdent, localFile);
			// delete the file from the device once the result is stored
			nevisenseFileHandler.deleteFile(device.getHostname(), device.getPort(), device.getUsername(),
					device.getPassword(), remoteFilePath);
		} finally {
			// delete the local file
			Files.delete(localFile.toPath());
		}
	}

	/**
	 * Takes the date from the day field and the time from the time field, converts each instant to
	 * a local value in the system default zone, and joins them in that zone. The result is both
	 * the deduplication key and the stored examination date, and the two only agree while both
	 * call this one method.
	 */
	protected ZonedDateTime getExaminationDateTime(GDTDatensatz datensatz) {
		ZoneId zoneId = ZoneId.systemDefault();
		LocalDate examinationDate = LocalDate.ofInstant(
				datensatz.getFeldValueAsDate(GDTFeld.BEHANDLLUNGSDATEN_TAG).toInstant(), zoneId);
		LocalTime examinationTime = LocalTime.ofInstant(
				datensatz.getFeldValueAsTime(GDTFeld.BEHANDLLUNGSDATEN_UHRZEIT).toInstant(), zoneId);
		return ZonedDateTime.of(examinationDate, examinationTime, ZoneId.systemDefault());
	}

	protected void processNevisenseResult(NevisenseDevice device, ZonedDateTime examinationDateTime, String method,
			String testIdent, File pictogram) throws Exception {
		Objects.requireNonNull(device);
		Objects.requireNonNull(examinationDateTime);
		Objects.requireNonNull(method);
		Objects.requireNonNull(testIdent);
		Objects.requireNonNull(pictogram);
		ImageGroup ig = imageGroupRepository.findByShortIdentifier(testIdent);
		if (ig == null) {
			throw new NevisenseException("no image group found for testIdent " + testIdent);
		}
		// Here the extension is taken after the last dot: "nevisense_123.PNG" gives "PNG", which
		// is lowercased to "png" and maps to image/png. Only jpg, jpeg and png are accepted.
		String extension = pictogram.getName().substring(pictogram.getName().lastIndexOf(".") + 1);
		String contentType;
		switch (extension.toLowerCase()) {
			case "jpg":
			case "jpeg":
				contentType = "image/jpeg";
				break;
			case "png":
				contentType = "image/png";
				break;
			default:
				throw new NevisenseException("unsupported pictogram file type: " + extension);
		}
		// The whole pictogram is read into memory and passed to the cube file service with the
		// content type chosen above. A null result counts as failure.
		CubeFile cubeFile = cubeFileService.createNewCubeFile(Files.readAllBytes(pictogram.toPath()), contentType);
		if (cubeFile == null) {
			throw new NevisenseException("failed to create cube file for pictogram");
		}
		// create new nevisense analysis and store in repository
		NevisenseAnalysis analysis = new NevisenseAnalysis();
		analysis.setExaminationDate(examinationDateTime);
		analysis.setExaminationType(method);
		analysis.setPictogramFile(cubeFile);
		analysis.setImageGroup(ig);
		analysis.setDeviceShorthand(device.getShorthand());
		analysis.setDeviceName(device.getName());
		// Once this analysis is saved, a later validateDatensatz for the same image group and
		// examination time finds it and treats the record as already processed.
		nevisenseAnalysisRepository.saveAndFlush(analysis);
	}

}
