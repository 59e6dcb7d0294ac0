/*
 * Parses a GDT text stream into records. Each non-empty line becomes a GDTZeile, and a SATZART
 * line starts a new record created through fromSatzart. The following lines collect into that
 * record's row list, and once the whole stream is read, each record gets its rows through addRows.
 * Lines that fail to parse or belong to no record are logged and dropped. A missing character set
 * falls back to IBM437.
 */
package cylelor.integrations.gdt;

import cylelor.logic.service.export.gdt.GDTDatensatzNeueUntersuchungAnfordern;
import cylelor.logic.service.export.gdt.GDTDatensatzStammdatenAnfordern;
import cylelor.logic.service.export.gdt.GDTDatensatzStammdatenUebermitteln;
import cylelor.logic.service.export.gdt.GDTDatensatzUntersuchungAnzeigen;
import cylelor.logic.service.export.gdt.GDTDatensatzUntersuchungUebermitteln;
import cylelor.logic.service.export.gdt.GDTSatzart;
import cylelor.utils.TextHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

@Component
public class GDTDatensatzFactory {
    private static final Logger logger = LoggerFactory.getLogger(GDTDatensatzFactory.class);

    private final GDTZeileFactory gdtZeileFactory;

    public GDTDatensatzFactory(GDTZeileFactory gdtZeileFactory) {
        this.gdtZeileFactory = gdtZeileFactory;
    }


    /**
     * Only these five Satzart constants have a record class; any other throws GDTException.
     */
    public GDTDatensatz fromSatzart(GDTSatzart satzart) throws GDTException {
        switch (satzart) {
            case DATEN_UNTERSUCHUNG_ANZEIGEN_6311:
                return new GDTDatensatzUntersuchungAnzeigen();
            case DATEN_UNTERSUCHUNG_UEBERMITTELN_6310:
                return new GDTDatensatzUntersuchungUebermitteln();
            case NEUE_UNTERSUCHUNG_ANFORDERN_6302:
                return new GDTDatensatzNeueUntersuchungAnfordern();
            case STAMMDATEN_ANFORDERN_6300:
                return new GDTDatensatzStammdatenAnfordern();
            case STAMMDATEN_UEBERMITTELN_6301:
                return new GDTDatensatzStammdatenUebermitteln();
            default:
                throw new GDTException("Unbekannte Satzart " + satzart);
        }
    }


    /**
     * Each call uses a new parser task, so calls share no parse state. Scanner rejects an unknown
     * charset name with IllegalArgumentException, and closing the Scanner also closes
     * sourceStream.
     */
    public List<GDTDatensatz> fromInputStream(InputStream sourceStream, String characterSet) throws GDTException {
        if (sourceStream == null) {
            throw new GDTException("source is null");
        } else {
            if (TextHelper.isNullOrEmpty(characterSet)) {
                characterSet = "IBM437";
            }
            GDTDatensatzParserTask t = new GDTDatensatzParserTask(this, gdtZeileFactory, sourceStream, characterSet);
            t.parse();
            return t.getDatensaetze();
        }
    }

    /**
     * Führt den eigentlichen Parse-Vorgang einer GDT Datei durch und erzeugt aus den Zeilen die Datensätze
     */
    protected static class GDTDatensatzParserTask {
        private final GDTDatensatzFactory gdtDatensatzFactory;
        private final GDTZeileFactory gdtZeileFactory;
        private final InputStream sourceStream;
        private final String characterSet;
        /**
         * Records in file order, each paired with the rows collected for it.
         */
        private final List<Pair<GDTDatensatz, List<GDTZeile>>> datensaetzeUndZeilen = new ArrayList<>();
        /**
         * The record receiving rows. It is null before the first SATZART row and after a record
         * could not be created.
         */
        private Pair<GDTDatensatz, List<GDTZeile>> datensatzUndZeilen = null;

        public GDTDatensatzParserTask(GDTDatensatzFactory datensatzFactory, GDTZeileFactory gdtZeileFactory, InputStream sourceStream, String characterSet) {
            this.gdtDatensatzFactory = datensatzFactory;
            this.gdtZeileFactory = gdtZeileFactory;
            this.sourceStream = sourceStream;
            this.characterSet = characterSet;
        }

        public List<GDTDatensatz> getDatensaetze() {
            List<GDTDatensatz> datensaetze = new ArrayList<>();
            for (Pair<GDTDatensatz, List<GDTZeile>> pair : datensaetzeUndZeilen) {
                datensaetze.add(pair.getFirst());
            }
            return datensaetze;
        }

        /**
         * Rows are only collected while reading, and records are filled afterwards. A GDTException
         * from a line is logged and only that line is lost. A GDTException from addRows is not
         * caught, so the whole parse fails.
         */
        public void parse() throws GDTException {
            try (Scanner scanner = new Scanner(sourceStream, characterSet)) {
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    if (!TextHelper.isNullOrEmpty(line)) {
                        try {
                            GDTZeile zeile = gdtZeileFactory.fromString(line);
                            createNewDatensatzIfNecessary(zeile);
                            // The SATZART row itself goes into the new record's list;
                            // writeDatensatz later skips it in favour of the computed header.
                            datensatzUndZeilen.getSecond().add(zeile);
                        } catch (GDTException e) {
                            logger.error(e.getMessage());
                        }
                    }
                }
            }

            for (Pair<GDTDatensatz, List<GDTZeile>> pair : datensaetzeUndZeilen) {
                GDTDatensatz datensatz = pair.getFirst();
                List<GDTZeile> zeilen = pair.getSecond();
                datensatz.addRows(zeilen);
            }
        }

        /**
         * A non-SATZART row with an open record needs no action and joins that record. Without an
         * open record it throws, so the caller drops it.
         */
        protected void createNewDatensatzIfNecessary(GDTZeile zeile) throws GDTException {
            if (datensatzUndZeilen == null && zeile.getFeld() == GDTFeld.SATZART) {
                createNewDatensatz(zeile);
            } else if (datensatzUndZeilen == null && zeile.getFeld() != GDTFeld.SATZART) {
                throw new GDTException("GDT Datei startet nicht mit der Satzart");
            } else if (datensatzUndZeilen != null && zeile.getFeld() == GDTFeld.SATZART) {
                // Neue Satzart gefunden
                createNewDatensatz(zeile);
            }
        }

        protected void createNewDatensatz(GDTZeile zeile) {
            // The rows of a record that cannot be created are rejected like rows before the first
            // Satzart, so they never join the previous record.
            datensatzUndZeilen = null;
            // fromString gives null for an unknown Satzart text, and that case throws. A known
            // Satzart without a record class throws from fromSatzart; either way
            // datensatzUndZeilen stays null.
            GDTSatzart satzart = GDTSatzart.fromString(zeile.getValue());
            if (satzart == null) {
                throw new GDTException("Unbekannte Satzart: " + zeile.getValue());
            } else {
                datensatzUndZeilen = Pair.of(gdtDatensatzFactory.fromSatzart(satzart), new ArrayList<>());
                datensaetzeUndZeilen.add(datensatzUndZeilen);
            }
        }

    }
}
