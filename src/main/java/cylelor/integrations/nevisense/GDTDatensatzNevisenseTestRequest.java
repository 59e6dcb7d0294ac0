/*
 * Defines the GDT record that asks a device for a new examination, using record type
 * NEUE_UNTERSUCHUNG_ANFORDERN_6302. It supplies the base class with a fixed order of software,
 * patient and test fields.
 */
package cylelor.integrations.nevisense;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.logic.service.export.gdt.GDTSatzart;
import cylelor.utils.TextHelper;

public class GDTDatensatzNevisenseTestRequest extends GDTDatensatz {
	/**
	 * Field sequence handed to the base class through getFeldOrder.
	 */
	private static final GDTFeld[] feldOrder = new GDTFeld[] { GDTFeld.SOFTWARE_MANUFACTURER, GDTFeld.SOFTWARE_NAME, GDTFeld.SOFTWARE_VERSION, GDTFeld.PATIENT_NUMMER, GDTFeld.PATIENT_NAME, GDTFeld.PATIENT_VORNAME, GDTFeld.PATIENT_GEBDATUM, GDTFeld.PATIENT_GESCHLECHT,
			GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG, GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT, GDTFeld.BEHANDLLUNGSDATEN_TESTNAME };

	public GDTDatensatzNevisenseTestRequest() {
		super(GDTSatzart.NEUE_UNTERSUCHUNG_ANFORDERN_6302);
	}

	@Override
	public boolean isValid() {
		// Only the birth date, patient number, surname and first name are required. Sex, the
		// software fields and the test fields are not checked.
		return getPatientenGeburtstag() != null && TextHelper.isNotNullOrEmpty(getPatientenNummer()) && TextHelper.isNotNullOrEmpty(getPatientenName()) && TextHelper.isNotNullOrEmpty(getPatientenVorname());
	}

	@Override
	protected GDTFeld[] getFeldOrder() {
		return feldOrder;
	}
}
