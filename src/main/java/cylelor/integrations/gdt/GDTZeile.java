package cylelor.integrations.gdt;

import cylelor.utils.TextHelper;

import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Klasse beinhaltet Feld und Wert einer Zeile, setter/getter und stream schreiber.
 * GDT Zeile: Zeilenlänge (3 Stellen) + Feldnummer + Wert + CRLF
 */
public class GDTZeile {
	/**
	 * This is the largest length that fits the three-digit prefix.
	 */
	private static final int MAX_ROW_LENGTH = 999;
	/** Länge der Zeilenlängen-Angabe am Zeilenanfang (3 Zeichen) */
	private static final int FELD_ROWLENGTH_LENGTH = 3;

	private final GDTFeld feld;
	private String value;

	public GDTZeile(final GDTFeld feld, final String value) {
		this.feld = feld;
		this.value = value ;
	}

	public GDTFeld getFeld() {
		return this.feld;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value ;
	}
	/** Schreibt die Zeile mit Check ob das Wert vorhanden ist
	 * @param sw StingWriter
	 * @throws GDTException
	 */
	public void write(final StringWriter sw) throws GDTException  {
		// Null or empty values are rejected only here; doWrite itself does not check.
		if (TextHelper.isNullOrEmpty(getValue())) {
			throw new GDTException("Wert für Feld " + getFeld() + " ist leer!");
		}
		this.doWrite(sw);
	}
	/** Zeile Formatierung Länge von Gesamt String, Feldnummer und folgenden Text. Länge ist 3 stellige und vor 0 mit ersetzt am Anfang
	 * @param sw StingWriter
	 * @throws GDTException
	 */
	protected void doWrite(final StringWriter sw) throws GDTException {
		// Example: field 3101 with value "Muster" gives 3 + 4 + 6 + 2 = 15, written as
		// "0153101Muster\r\n".
		final int length = this.getLength();
		// With a four-digit field number, the value may hold at most 990 characters.
		if (length > MAX_ROW_LENGTH) {
			throw new GDTException("GDTZeile is too long: " + length + " > " + MAX_ROW_LENGTH);
		}
		sw.write(StringUtils.leftPad(String.valueOf(length), FELD_ROWLENGTH_LENGTH, '0'));
		sw.write(getFeld().getFeldnummer());
		sw.write(getValue());
		sw.write("\r\n");
	}

	protected int getLength() {
		// Counts the prefix and the CRLF, so the prefix states the length of the whole line.
		return FELD_ROWLENGTH_LENGTH + getFeld().getFeldnummer().length() + getValue().length() + 2/* crlf */;
	}
}
