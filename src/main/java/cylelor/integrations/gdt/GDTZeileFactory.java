package cylelor.integrations.gdt;

import cylelor.utils.TextHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Klasse für das Einlesen einer Zeile. Die Feldnummer YYYY muss als Feld bekannt (GDTFeld) und 4 Ziffern lang sein.
 */
@Component
public class GDTZeileFactory {
	private final static Logger logger = LoggerFactory.getLogger(GDTZeileFactory.class);

	/* Zeilenaufbau */
	/* Feldlänge (3 Stellen) + Feldkennung (4 Stellen) + Feldinhalt */
	private final Pattern linePattern = Pattern.compile("[0-9]{3}([0-9]{4})(.*)"); 

	/**
	 * Erstellt GDTZeile Objekt aus Text wenn korrekt.
	 * 
	 * @param line Text von Zeile
	 * @return GDT Zeile
	 * @throws GDTException
	 */
	public GDTZeile fromString(final String line) throws GDTException {
		if (TextHelper.isNullOrEmpty(line)) {
			throw new GDTException("line is null or empty");
		}

		return parse(line);
	}

	/** Bekommet Feldnummer, und Feldinhalt mit der Pattern
	 * @param line Text von Zeile
	 * @return GDT Zeile
	 * @throws GDTException
	 */
	protected GDTZeile parse(final String line) throws GDTException {
		logger.debug("Lese: {}", line);

		// matches() must cover the whole line, and "." excludes CR and LF. The line terminator has
		// to be stripped before parsing, or the line is rejected as wrongly formatted.
		final Matcher matcher = this.linePattern.matcher(line);

		// The three-digit length prefix is read but not compared with the real line length.
		if (matcher.matches() && matcher.groupCount() == 2) {
			// Example: "0153101Muster" gives field 3101 and value "Muster".
			final GDTFeld feld = GDTFeld.getFromString(matcher.group(1));
			if (feld == null) {
				throw new GDTException("Unbekanntes Feld: " + matcher.group(1));
			}

			// The value may be empty: "0093101" yields field 3101 with an empty value, which
			// GDTZeile.write would later reject.
			final String sValue = matcher.group(2);
			
			logger.debug("Feld: {} -> {} with value: {}", matcher.group(1), feld, sValue);

			return new GDTZeile(feld, sValue);
		} else {
			throw new GDTException("Falsches Zeilenformat: " + line);
		}
	}
}
