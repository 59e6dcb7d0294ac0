/*
 * Holds one GDT record as rows grouped by field, reads and writes its values as strings, dates,
 * times and gender, and serialises it. Rows come in through setFeldValue,
 * setFeldValueWithSubFeldern or addRows, the path the parser uses, and doSetFeldValue stores all
 * of them. getDataRows reads them back in the order the subclass gives in getFeldOrder, with each
 * parent row followed by its sub-field rows. writeDatensatz writes a header that it computes
 * itself, including the total length, and then every stored row that is not a header field.
 * Sub-field rows live in a second map keyed by the parent row's value, not by its field.
 */
package cylelor.integrations.gdt;

import cylelor.logic.service.export.gdt.GDTBase;
import cylelor.logic.service.export.gdt.GDTSatzart;
import cylelor.logic.service.export.gdt.GDTVersion;
import cylelor.model.common.Gender;
import cylelor.utils.TextHelper;

import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.util.Pair;

public abstract class GDTDatensatz {

    /**
     * Number of digits in the DATEILAENGE value: 5 for version 2.1 and 7 otherwise. Because
     * version is fixed to VERSION_2_1, the header always uses 5.
     */
    private static final int FELD_DATASETLENGTH_LENGTH_v2 = 5;
    private static final int FELD_DATASETLENGTH_LENGTH_v3 = 7;
    /**
     * Written by writeDatensatzHeader with computed values, so stored rows for them are skipped.
     */
    private static final Set<GDTFeld> HEADER_FELDER = EnumSet.of(GDTFeld.SATZART, GDTFeld.GDT_VERSION, GDTFeld.DATEILAENGE, GDTFeld.ZEICHENSATZ);

    private final GDTSatzart satzart;
    private final GDTVersion version = GDTVersion.VERSION_2_1;
    /**
     * Holds the code returned by GDTBase.getValueFromCharsetName, not the charset name. It is
     * written as the ZEICHENSATZ header row.
     */
    private String encoding;
    /**
     * Per field, non-Mehrfach fields keep at most one row, because doSetFeldValue overwrites it.
     * Mehrfach fields keep one row per stored value, in insertion order.
     */
    private final Map<GDTFeld, List<GDTZeile>> mapDataRows = new HashMap<>();
    /**
     * Keyed by the parent row's value string. Two parent rows with the same value, even of
     * different fields, share one sub-map and write into it together.
     */
    private final Map<String, Map<GDTFeld, List<GDTZeile>>> mapSubDataRows = new HashMap<>();
    /**
     * Pattern is two-digit day, two-digit month, four-digit year, which gives eight digits.
     * SimpleDateFormat parses leniently by default, so an out-of-range day or month rolls over
     * instead of failing.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");

    /**
     * Every record starts with ISO-8859-1. A failing charset lookup is turned into an Error
     * because the constructor declares no checked exception.
     */
    public GDTDatensatz(GDTSatzart satzart) {
        this.satzart = satzart;
        try {
            setEncoding("ISO-8859-1");
        } catch (Exception e) {
            throw new Error(e);
        }
    }

    public GDTSatzart getSatzart() {
        return satzart;
    }

    public abstract boolean isValid();

    protected abstract GDTFeld[] getFeldOrder();

    public void setEncoding(String charset) throws Exception {
        encoding = GDTBase.getValueFromCharsetName(charset);
    }

    public String getEncodingValue() {
        return encoding;
    }

    /**
     * A Mehrfach field returns its row values joined by newlines, so rows "A" and "B" give "A\nB".
     * Other fields return their single row's value. A field with no rows gives null.
     */
    public String getFeldValue(GDTFeld feld) {
        if (feld.isMehrfach()) {
            List<GDTZeile> list = getDataRowsByFeld(feld);
            if (list != null && !list.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (GDTZeile row : list) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(row.getValue());
                }
                return sb.toString();
            }
        } else {
            GDTZeile row = getDataRowByFeld(feld);
            if (row != null) {
                return row.getValue();
            }
        }
        return null;
    }

    /**
     * A null or empty value is silently ignored, so this cannot clear a field; removeFeld does
     * that. A field with sub-fields throws an Error and must go through
     * setFeldValueWithSubFeldern.
     */
    public void setFeldValue(GDTFeld feld, String value) {
        if (feld.hasSubFelder()) {
            throw new Error("Feld hat Subfelder - bitte setFeldValueWithSubFeldern benutzten!");
        }
        if (TextHelper.isNotNullOrEmpty(value)) {
            doSetFeldValue(feld, value, mapDataRows);
        }
    }

    @SafeVarargs
    public final void setFeldValueWithSubFeldern(GDTFeld feld, String value, Pair<GDTFeld, String>... subFelder) {
        if (TextHelper.isNotNullOrEmpty(value)) {
            doSetFeldValue(feld, value, mapDataRows);

            Map<GDTFeld, List<GDTZeile>> subDataRows = mapSubDataRows.get(value);
            if (subDataRows == null) {
                subDataRows = new HashMap<>();
                mapSubDataRows.put(value, subDataRows);
            }
            for (Pair<GDTFeld, String> subFeldPair : subFelder) {
                GDTFeld subFeld = subFeldPair.getFirst();
                String subFeldValue = subFeldPair.getSecond();
                doSetFeldValue(subFeld, subFeldValue, subDataRows);
            }
        }
    }

    /**
     * Removes only the top-level rows. Sub-rows stay in mapSubDataRows, but getDataRows reaches
     * them only through a parent row, so they are no longer written.
     */
    public void removeFeld(GDTFeld feld) {
        mapDataRows.remove(feld);
    }

    /**
     * Expects each parent row to be followed directly by its sub-field rows, in getSubFelder
     * order. For a parent at index 0 with two sub-fields, rows 1 and 2 must match and i then jumps
     * to 3. A shortage or mismatch throws GDTException, and rows stored before that point stay
     * stored.
     */
    public void addRows(List<GDTZeile> rows) throws GDTException {
        int i = 0;
        while (i < rows.size()) {
            GDTZeile row = rows.get(i);
            GDTFeld feld = row.getFeld();
            if (feld.hasSubFelder()) {
                List<GDTFeld> subFelder = feld.getSubFelder();
                List<Pair<GDTFeld, String>> subFeldValues = new ArrayList<>();

                // j counts from 1, so rows i+1 to i+size are compared with sub-fields 0 to size-1.
                for (int j = 1; j < subFelder.size() + 1; j++) {
                    if (i + j >= rows.size()) {
                        throw new GDTException("Nicht gen\u00fcgend Zeilen f\u00fcr Subfelder von Feld " + feld.getFeldnummer());
                    } else {
                        GDTZeile subRow = rows.get(i + j);
                        if (subRow.getFeld() != subFelder.get(j - 1)) {
                            throw new GDTException("Erwartetes Subfeld " + subFelder.get(j - 1).getFeldnummer() + " aber gefunden " + subRow.getFeld().getFeldnummer());
                        } else {
                            subFeldValues.add(Pair.of(subRow.getFeld(), subRow.getValue()));
                        }
                    }
                }
                setFeldValueWithSubFeldern(feld, row.getValue(), subFeldValues.toArray(new Pair[0]));

                i += subFelder.size() + 1;
            } else {
                setFeldValue(row.getFeld(), row.getValue());
                i++;
            }
        }
    }

    /**
     * Returns null both when the field is absent and when its text does not parse as ddMMyyyy.
     */
    public Date getFeldValueAsDate(GDTFeld feld) {
        String sValue = getFeldValue(feld);
        if (TextHelper.isNotNullOrEmpty(sValue)) {
            try {
                return dateFormat.parse(sValue);
            } catch (ParseException pe) {
                return null;
            }
        } else {
            return null;
        }
    }

    public void setFeldValueAsDate(GDTFeld feld, Date date) {
        if (date != null) {
            setFeldValue(feld, dateFormat.format(date));
        }
    }

    /**
     * Only the time of day is filled in; the date part of the returned Date is the formatter's
     * default base.
     */
    public Date getFeldValueAsTime(GDTFeld feld) {
        String sValue = getFeldValue(feld);
        if (TextHelper.isNotNullOrEmpty(sValue)) {
            try {
                return timeFormat.parse(sValue);
            } catch (ParseException pe) {
                return null;
            }
        } else {
            return null;
        }
    }

    public void setFeldValueAsTime(GDTFeld feld, Date date) {
        if (date != null) {
            setFeldValue(feld, timeFormat.format(date));
        }
    }

    /**
     * Returns the first stored row or null. Mehrfach fields throw an Error, because they may have
     * more than one row.
     */
    public GDTZeile getDataRowByFeld(GDTFeld feld) {
        if (feld.isMehrfach()) {
            throw new Error("Feld kann mehrfach vorhanden sein - bitte getDataRowsByFeld benutzten!");
        }
        final List<GDTZeile> listRows = mapDataRows.get(feld);

        return (listRows == null || listRows.isEmpty()) ? null : listRows.get(0);
    }

    /**
     * Returns the stored list itself or null, so changes made by the caller alter this record.
     */
    public List<GDTZeile> getDataRowsByFeld(GDTFeld feld) {
        return mapDataRows.get(feld);
    }

    /**
     * Fields missing from getFeldOrder are left out entirely. The returned list is new, but it
     * holds the same GDTZeile objects that are stored.
     */
    public List<GDTZeile> getDataRows() {
        final List<GDTZeile> listRows = new ArrayList<>();

        // Get having sorted order
        for (GDTFeld feld : getFeldOrder()) {
            List<GDTZeile> list = mapDataRows.get(feld);

            if (list != null) {
                if (feld.hasSubFelder()) {
                    for (GDTZeile row : list) { // Für Felder mit Subfeldern über List<GDTZeile> iterieren und anhängen
                        listRows.add(row);
                        String rowValue = row.getValue();
                        if (TextHelper.isNotNullOrEmpty(rowValue)) {
                            Map<GDTFeld, List<GDTZeile>> mapSubValues = mapSubDataRows.get(rowValue);
                            if (mapSubValues != null) {
                                for (GDTFeld subFeld : feld.getSubFelder()) {
                                    List<GDTZeile> subRows = mapSubValues.get(subFeld);
                                    if (subRows != null) {
                                        listRows.addAll(subRows);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    listRows.addAll(list);
                }
            }
        }
        return listRows;
    }

    /**
     * Stored rows for header fields (for example a SATZART row added by the parser) are skipped,
     * so each header field is written only once, with the computed value.
     */
    public void writeDatensatz(StringWriter sw) {
        writeDatensatzHeader(sw);
        for (GDTZeile dataRow : getDataRows()) {
            if (!HEADER_FELDER.contains(dataRow.getFeld())) {
                dataRow.write(sw);
            }
        }
    }

    public String getPatientenNummer() {
        return getFeldValue(GDTFeld.PATIENT_NUMMER);
    }

    public void setPatientenNummer(String nummer) {
        setFeldValue(GDTFeld.PATIENT_NUMMER, nummer);
    }

    public String getPatientenName() {
        return getFeldValue(GDTFeld.PATIENT_NAME);
    }

    public void setPatientenName(String name) {
        setFeldValue(GDTFeld.PATIENT_NAME, name);
    }

    public String getPatientenVorname() {
        return getFeldValue(GDTFeld.PATIENT_VORNAME);
    }

    public void setPatientenVorname(String name) {
        setFeldValue(GDTFeld.PATIENT_VORNAME, name);
    }

    public String getPatientenTitel() {
        return getFeldValue(GDTFeld.PATIENT_TITEL);
    }

    public void setPatientenTitel(String titel) {
        setFeldValue(GDTFeld.PATIENT_TITEL, titel);
    }

    public String getPatientenPlzUndWohnort() {
        return getFeldValue(GDTFeld.PATIENT_WOHNORT);
    }

    /**
     * Stores plz, a space and ort. A length above 1 means at least one part was non-empty: plz
     * only gives "12345 ", ort only gives " Ort", and neither part stores nothing.
     */
    public void setPatientenPlzUndWohnort(String plz, String ort) {
        StringBuilder sb = new StringBuilder();
        if (TextHelper.isNotNullOrEmpty(plz)) {
            sb.append(plz);
        }
        sb.append(" ");
        if (TextHelper.isNotNullOrEmpty(ort)) {
            sb.append(ort);
        }
        if (sb.length() > 1) {
            setFeldValue(GDTFeld.PATIENT_WOHNORT, sb.toString());
        }
    }

    public String getPatientenPlz() {
        String s = getPatientenPlzUndWohnort();
        if (TextHelper.isNotNullOrEmpty(s)) {
            // Cuts everything from the first whitespace on, so "12345 Ort" gives "12345" and "
            // Ort" gives "".
            return s.replaceAll("\\s+.*", "");
        } else {
            return null;
        }
    }

    public String getPatientenWohnort() {
        String s = getPatientenPlzUndWohnort();
        if (TextHelper.isNotNullOrEmpty(s)) {
            // Only the postal code before the first whitespace is removed; multi-word town names stay intact
            return s.replaceFirst(".*?\\s+", "");
        } else {
            return null;
        }
    }

    public String getPatientenStrasse() {
        return getFeldValue(GDTFeld.PATIENT_STRASSE);
    }

    public void setPatientenStrasse(String strasse) {
        setFeldValue(GDTFeld.PATIENT_STRASSE, strasse);
    }

    /**
     * After trimming, only "1" and "2" are recognised; any other value maps to UNKNOWN.
     */
    public Gender getPatientenGeschlecht() {
        String sGeschlecht = TextHelper.checkNullEmptyString(getFeldValue(GDTFeld.PATIENT_GESCHLECHT));
        switch (sGeschlecht.trim()) {
            case "1":
                return (Gender.MALE);
            case "2":
                return (Gender.FEMALE);
            default:
                return Gender.UNKNOWN;
        }
    }

    /**
     * Any gender other than MALE or FEMALE leaves a previously stored value unchanged instead of
     * clearing it.
     */
    public void setPatientenGeschlecht(Gender gender) {
        switch (gender) {
            case MALE:
                setFeldValue(GDTFeld.PATIENT_GESCHLECHT, "1");
                break;
            case FEMALE:
                setFeldValue(GDTFeld.PATIENT_GESCHLECHT, "2");
                break;
            default:
                break;
        }
    }

    public Date getPatientenGeburtstag() {
        return getFeldValueAsDate(GDTFeld.PATIENT_GEBDATUM);
    }

    public void setPatientenGeburtstag(Date date) {
        setFeldValueAsDate(GDTFeld.PATIENT_GEBDATUM, date);
    }

    /**
     * A zero-filled placeholder of the final width is built first, so the length row counts its
     * own size. The total then adds the four header rows and every non-header body row; a total of
     * 342 is written as "00342". leftPad never truncates, so a total of six or more digits comes
     * out wider than the placeholder that was counted.
     */
    private void writeDatensatzHeader(StringWriter sw) {
        final GDTZeile dsSatzart = new GDTZeile(GDTFeld.SATZART, satzart.getKennung());
        final GDTZeile dsVersion = new GDTZeile(GDTFeld.GDT_VERSION, version.getKennung());
        final GDTZeile dsEncoding = new GDTZeile(GDTFeld.ZEICHENSATZ, encoding);
        final GDTZeile dsLength = new GDTZeile(GDTFeld.DATEILAENGE, StringUtils.leftPad("", (version == GDTVersion.VERSION_2_1 ? FELD_DATASETLENGTH_LENGTH_v2 : FELD_DATASETLENGTH_LENGTH_v3), '0'));
        int nLength = dsSatzart.getLength() + dsVersion.getLength() + dsEncoding.getLength() + dsLength.getLength();
        for (GDTZeile dataRow : getDataRows()) {
            if (!HEADER_FELDER.contains(dataRow.getFeld())) {
                nLength += dataRow.getLength();
            }
        }
        dsLength.setValue(StringUtils.leftPad(String.valueOf(nLength), (version == GDTVersion.VERSION_2_1 ? FELD_DATASETLENGTH_LENGTH_v2 : FELD_DATASETLENGTH_LENGTH_v3), '0'));

        // The write order is Satzart, length, encoding, version. It differs from the order of the
        // sum, which does not affect the total.
        dsSatzart.write(sw);
        dsLength.write(sw);
        dsEncoding.write(sw);
        dsVersion.write(sw);
    }

    /**
     * Creates the field's list on first use. For a non-Mehrfach field the existing GDTZeile is
     * changed in place, so holders of that row object see the new value.
     */
    private void doSetFeldValue(GDTFeld feld, String value, Map<GDTFeld, List<GDTZeile>> map) {
        List<GDTZeile> list = map.get(feld);
        if (list == null) {
            list = new ArrayList<>();
            map.put(feld, list);
        }
        if (feld.isMehrfach()) { // Gibt es mehrfach, dann für jeden neuen Wert ein neues GDTZeile anhängen
            list.add(new GDTZeile(feld, value));
        } else if (list.isEmpty()) {
            list.add(new GDTZeile(feld, value));
        } else {
            list.get(0).setValue(value);
        }
    }

    /**
     * Returns one entry per BEHANDLLUNGSDATEN_DATEI row. A row with an empty value, a row with no
     * sub-map, or a missing format, content or link throws GDTException. Two rows with the same
     * key share one sub-map, and the later entry replaces the earlier one.
     */
    public Map<String, GDTBehandlungsdatenDatei> getBehandlungsdatenDateien() {
        Map<String, GDTBehandlungsdatenDatei> map = new HashMap<>();
        List<GDTZeile> list = mapDataRows.get(GDTFeld.BEHANDLLUNGSDATEN_DATEI);
        if (list != null) {
            for (GDTZeile row : list) {
                String value = row.getValue();
                if (TextHelper.isNullOrEmpty(value)) {
                    throw new GDTException("Ung\u00fcltiger Wert f\u00fcr Archivierungskenner in Feld " + row.getFeld().getFeldnummer() + ": " + value);
                } else {
                    Map<GDTFeld, List<GDTZeile>> subValues = mapSubDataRows.get(value);
                    if (subValues == null) {
                        throw new GDTException("Keine Subwerte f\u00fcr Archivierungskenner " + value + " gefunden.");
                    } else {
                        GDTBehandlungsdatenDatei datei = new GDTBehandlungsdatenDatei();
                        datei.setArchivierungskenner(value);
                        datei.setFormat(getSingleStringValueFromMap(subValues, GDTFeld.BEHANDLLUNGSDATEN_DATEIFORMAT));
                        datei.setInhalt(getSingleStringValueFromMap(subValues, GDTFeld.BEHANDLLUNGSDATEN_DATEIINHALT));
                        datei.setVerweis(getSingleStringValueFromMap(subValues, GDTFeld.BEHANDLLUNGSDATEN_DATEILINK));

                        map.put(value, datei);
                    }
                }


            }
        }
        return map;
    }

    /**
     * Succeeds only with exactly one row. A Mehrfach field, no rows or several rows all throw
     * GDTException.
     */
    public String getSingleStringValueFromMap(Map<GDTFeld, List<GDTZeile>> map, GDTFeld feld) {
        if (feld.isMehrfach()) {
            throw new GDTException("Feld " + feld.getFeldnummer() + " ist ein Mehrfachfeld. Bitte getDataRowsByFeld verwenden.");
        }
        List<GDTZeile> listRows = map.get(feld);
        if (listRows == null || listRows.isEmpty()) {
            throw new GDTException("Feld " + feld.getFeldnummer() + " nicht gefunden.");
        } else if (listRows.size() > 1) {
            throw new GDTException("Feld " + feld.getFeldnummer() + " hat mehrere Werte, obwohl es kein Mehrfachfeld ist.");
        } else {
            return listRows.get(0).getValue();
        }

    }
}
