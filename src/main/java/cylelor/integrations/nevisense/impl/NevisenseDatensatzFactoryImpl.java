/*
 * Builds the GDT request record sent for an EIS test on one image group. The public method first
 * checks the image group and patient fields the record depends on, then fills the software,
 * patient and test fields in that order. The short identifier written as the test identifier is
 * what the processor later uses to find the image group again, so the two must stay in step.
 */
package cylelor.integrations.nevisense.impl;

import cylelor.CylelorConfiguration;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.integrations.nevisense.GDTDatensatzNevisenseTestRequest;
import cylelor.integrations.nevisense.NevisenseDatensatzFactory;
import cylelor.integrations.nevisense.exceptions.NevisenseException;
import cylelor.model.common.Gender;
import cylelor.model.patient.Patient;
import cylelor.model.patientimage.ImageGroup;
import cylelor.utils.TextHelper;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class NevisenseDatensatzFactoryImpl implements NevisenseDatensatzFactory {

	private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	/**
	 * Supplies only the server version written into the software fields.
	 */
	private final CylelorConfiguration cylelorConfiguration;

	public NevisenseDatensatzFactoryImpl(CylelorConfiguration cylelorConfiguration) {
		this.cylelorConfiguration = cylelorConfiguration;
	}

	@Override
	public GDTDatensatzNevisenseTestRequest createDatensatzForEisRequest(ImageGroup ig) throws NevisenseException {
		LOG.info("creating GDT datensatz for nevisense request");
		try {
			if (ig == null) {
				throw new NevisenseException("ImageGroup cannot be null.");
			}
			if (ig.getShortIdentifier() == null || ig.getShortIdentifier().isEmpty()) {
				throw new NevisenseException("ImageGroup must have a valid short identifier.");
			}
			if (ig.getUserFacingLesionNumber() == null || ig.getUserFacingLesionNumber() < 0) {
				throw new NevisenseException("ImageGroup must have a valid user-facing lesion identifier.");
			}
			if (ig.getPatient() == null) {
				throw new NevisenseException("ImageGroup must have non-null patient.");
			}
			if (ig.getPatient().getBirthday() == null) {
				throw new NevisenseException("Patient must have a valid birthday.");
			}
			return doCreateDatensatzForEisRequest(ig);
		} catch (NevisenseException e) {
			throw e;
		} catch (Exception e) {
			throw new NevisenseException(e);
		}
	}

	protected GDTDatensatzNevisenseTestRequest doCreateDatensatzForEisRequest(ImageGroup ig) throws Exception {
		GDTDatensatzNevisenseTestRequest ds = new GDTDatensatzNevisenseTestRequest();
		addSoftwareInfoToDatensatz(ds);
		Patient patient = ig.getPatient();
		if (patient == null) {
			throw new Exception("image group has no patient");
		}
		addPatientInfoToDatensatz(ds, patient);
		addTestInfoToDatensatz(ds, ig);
		return ds;
	}

	private void addSoftwareInfoToDatensatz(GDTDatensatzNevisenseTestRequest ds) {
		ds.setFeldValue(GDTFeld.SOFTWARE_MANUFACTURER, "Example Vendor");
		ds.setFeldValue(GDTFeld.SOFTWARE_NAME, "intellimago");
		ds.setFeldValue(GDTFeld.SOFTWARE_VERSION, cylelorConfiguration.getServer().getVersion());
	}

	private void addPatientInfoToDatensatz(GDTDatensatzNevisenseTestRequest ds, Patient patient) {
		// The processor compares returned records against this same value: the external patient
		// number when present, otherwise the external ID as text.
		String sPatientenNummer = patient.getExternalPatientNumber();
		if (TextHelper.isNullOrEmpty(sPatientenNummer)) {
			// fall back to the external ID when no external patient number is set
			sPatientenNummer = patient.getExternalId().toString();
		}
		ds.setPatientenNummer(sPatientenNummer);
		ds.setPatientenName(patient.getSurname());
		ds.setPatientenVorname(patient.getGivenname());
		ds.setPatientenGeburtstag(patient.getBirthday());
		// Male maps to "1" and female to "2". Any other value, including a null gender, maps to
		// "0".
		if (Gender.MALE.equals(patient.getGender())) {
			ds.setFeldValue(GDTFeld.PATIENT_GESCHLECHT, "1");
		} else if (Gender.FEMALE.equals(patient.getGender())) {
			ds.setFeldValue(GDTFeld.PATIENT_GESCHLECHT, "2");
		} else {
			ds.setFeldValue(GDTFeld.PATIENT_GESCHLECHT, "0");
		}
	}

	private void addTestInfoToDatensatz(GDTDatensatzNevisenseTestRequest ds, ImageGroup ig) {
		ds.setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG, "EIS");
		ds.setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT, ig.getShortIdentifier());
		// The lesion number is sent as decimal text, so 3 becomes "3".
		ds.setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTNAME, String.valueOf(ig.getUserFacingLesionNumber()));
	}

}
