/*
 * Lists the GDT fields this integration reads and writes, each with its four-digit field number, a
 * flag for whether it may appear more than once in a record, and an optional list of fields that
 * belong to it as sub-fields. getFromString maps a parsed field number back to its constant. It
 * does this by scanning values() in declaration order. Any constant used in another constant's
 * sub-field array must be declared above that constant, because Java rejects a forward reference
 * to a later constant.
 */
package cylelor.integrations.gdt;

import java.util.Arrays;
import java.util.List;

/**
 * Klasse beinhaltet alle relevanten GDT Daten-Felder (ohne längenfelder)
 */
public enum GDTFeld {
	/**
	 * Field 8000 carries the record type.
	 */
	SATZART("8000", false),
	DATEILAENGE("8100", false),
	/** GDT ID des Empängers */
	GDT_ID_EMPFAENGER("8315", false),
	/** GDT ID des Senders */
	GDT_ID_SENDER("8316", false),
	/** Zeichensatz */
	ZEICHENSATZ("9206", false),
	/** Versionsnummer der GDT-Definition*/
	GDT_VERSION("9218", false),
	SOFTWARE_MANUFACTURER("0102", false),
	SOFTWARE_NAME("0103", false),
	SOFTWARE_VERSION("0132", false),
	PATIENT_NUMMER("3000", false),
	PATIENT_NAMENSZUSATZ("3100", false),
	PATIENT_NAME("3101", false),
	PATIENT_VORNAME("3102", false),
	PATIENT_GEBDATUM("3103", false),
	PATIENT_TITEL("3104", false),
	PATIENT_WOHNORT("3106", false),
	PATIENT_STRASSE("3107", false),
	PATIENT_VERSICHERUNG("3108", false),
	PATIENT_GESCHLECHT("3110", false),
	BEHANDLLUNGSDATEN_TAG("6200", false),
	BEHANDLLUNGSDATEN_UHRZEIT("6201", false),
	/**
	 * The four constants flagged true (6227, 6205, 6220 and 6302) are the only ones allowed to
	 * repeat within one record.
	 */
	BEHANDLLUNGSDATEN_KOMMENTAR("6227", true),
	BEHANDLLUNGSDATEN_DIAGNOSE("6205", true),
	BEHANDLLUNGSDATEN_BEFUND("6220", true),
	BEHANDLLUNGSDATEN_DATEIFORMAT("6303", false),
	BEHANDLLUNGSDATEN_DATEIINHALT("6304", false),
	BEHANDLLUNGSDATEN_DATEILINK("6305", false),
	/**
	 * 6302 owns format (6303), content (6304) and link (6305) as sub-fields, so those three are
	 * declared first.
	 */
	BEHANDLLUNGSDATEN_DATEI("6302", true, new GDTFeld[] { BEHANDLLUNGSDATEN_DATEIFORMAT, BEHANDLLUNGSDATEN_DATEIINHALT, BEHANDLLUNGSDATEN_DATEILINK }),
	BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG("8402", false),
	BEHANDLLUNGSDATEN_TESTIDENT("8410", false),
	BEHANDLLUNGSDATEN_TESTNAME("8411", false),
	BEHANDLLUNGSDATEN_RESULT_VALUE("8420", false),
	FREIE_KATEGORIE_1_INHALT("6331", false),
	/**
	 * Each free category uses an even number for its name and the next odd number for its content,
	 * for example 6330 with 6331 up to 6348 with 6349.
	 */
	FREIE_KATEGORIE_1_NAME("6330", false, new GDTFeld[] { FREIE_KATEGORIE_1_INHALT }),
	FREIE_KATEGORIE_2_INHALT("6333", false),
	FREIE_KATEGORIE_2_NAME("6332", false, new GDTFeld[] { FREIE_KATEGORIE_2_INHALT }),
	FREIE_KATEGORIE_3_INHALT("6335", false),
	FREIE_KATEGORIE_3_NAME("6334", false, new GDTFeld[] { FREIE_KATEGORIE_3_INHALT }),
	FREIE_KATEGORIE_4_INHALT("6337", false),
	FREIE_KATEGORIE_4_NAME("6336", false, new GDTFeld[] { FREIE_KATEGORIE_4_INHALT }),
	FREIE_KATEGORIE_5_INHALT("6339", false),
	FREIE_KATEGORIE_5_NAME("6338", false, new GDTFeld[] { FREIE_KATEGORIE_5_INHALT }),
	FREIE_KATEGORIE_6_INHALT("6341", false),
	FREIE_KATEGORIE_6_NAME("6340", false, new GDTFeld[] { FREIE_KATEGORIE_6_INHALT }),
	FREIE_KATEGORIE_7_INHALT("6343", false),
	FREIE_KATEGORIE_7_NAME("6342", false, new GDTFeld[] { FREIE_KATEGORIE_7_INHALT }),
	FREIE_KATEGORIE_8_INHALT("6345", false),
	FREIE_KATEGORIE_8_NAME("6344", false, new GDTFeld[] { FREIE_KATEGORIE_8_INHALT }),
	FREIE_KATEGORIE_9_INHALT("6347", false),
	FREIE_KATEGORIE_9_NAME("6346", false, new GDTFeld[] { FREIE_KATEGORIE_9_INHALT }),
	FREIE_KATEGORIE_10_INHALT("6349", false),
	FREIE_KATEGORIE_10_NAME("6348", false, new GDTFeld[] { FREIE_KATEGORIE_10_INHALT });

	/**
	 * Returns the first constant whose number equals the argument, or null for an unknown number.
	 * A null argument also yields null, because equals(null) is false for every constant.
	 */
	public static GDTFeld getFromString(String field) {
		for (GDTFeld f : values()) {
			if (f.getFeldnummer().equals(field)) {
				return f;
			}
		}
		return null;
	}

	private final String feldNummer;
	private final boolean mehrfach;
	private final GDTFeld[] subFelder;

	/**
	 * Constants declared without a sub-field argument receive an empty varargs array rather than
	 * null. For them, hasSubFelder is false and getSubFelder returns an empty list.
	 */
	private GDTFeld(String feldNummer, boolean multiple, GDTFeld... subFelder) {
		this.feldNummer = feldNummer;
		this.mehrfach = multiple;
		this.subFelder = subFelder;
	}

	public String getFeldnummer() {
		return this.feldNummer;
	}

	public boolean isMehrfach() {
		return this.mehrfach;
	}

	public boolean hasSubFelder() {
		return this.subFelder != null && this.subFelder.length > 0;
	}

	public List<GDTFeld> getSubFelder() {
		// Arrays.asList gives a fixed-size list over the constant's own array, so callers cannot
		// add or remove entries.
		return subFelder != null ? Arrays.asList(subFelder) : null;
	}
}
