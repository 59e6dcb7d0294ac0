/*
 * Record of Satzart 6310 that carries examination results: patient data, treatment day and time,
 * diagnoses, findings, comments, attached files and free categories. Free categories use
 * consecutive field codes from 6330, with the name at one code and the content at the next. The
 * counter lastKategorie is per-instance state, and prototype scope gives every record its own
 * counter starting at 6330. Fields are written in the order of feldOrder.
 */
package cylelor.logic.service.export.gdt;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.utils.TextHelper;

import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.data.util.Pair;
import org.springframework.stereotype.Component;

/**
 * Datensatzbeschreibung für die Übermittlung von Untersuchungsdaten Satzart 6310
 */
@Component
@Scope("prototype")
public class GDTDatensatzUntersuchungUebermitteln extends GDTDatensatz {

  /**
   * Output order, with the free category name fields last.
   */
  private static final GDTFeld[] feldOrder = new GDTFeld[]{
      GDTFeld.PATIENT_NUMMER,
      GDTFeld.PATIENT_NAMENSZUSATZ,
      GDTFeld.PATIENT_NAME,
      GDTFeld.PATIENT_VORNAME,
      GDTFeld.PATIENT_GEBDATUM,
      GDTFeld.PATIENT_TITEL,
      GDTFeld.PATIENT_WOHNORT,
      GDTFeld.PATIENT_STRASSE,
      GDTFeld.PATIENT_GESCHLECHT,
      GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG,
      GDTFeld.BEHANDLLUNGSDATEN_TAG,
      GDTFeld.BEHANDLLUNGSDATEN_UHRZEIT,
      GDTFeld.BEHANDLLUNGSDATEN_DIAGNOSE,
      GDTFeld.BEHANDLLUNGSDATEN_BEFUND,
      GDTFeld.BEHANDLLUNGSDATEN_KOMMENTAR,
      GDTFeld.BEHANDLLUNGSDATEN_DATEI,
      GDTFeld.FREIE_KATEGORIE_1_NAME,
      GDTFeld.FREIE_KATEGORIE_2_NAME,
      GDTFeld.FREIE_KATEGORIE_3_NAME,
      GDTFeld.FREIE_KATEGORIE_4_NAME,
      GDTFeld.FREIE_KATEGORIE_5_NAME,
      GDTFeld.FREIE_KATEGORIE_6_NAME,
      GDTFeld.FREIE_KATEGORIE_7_NAME,
      GDTFeld.FREIE_KATEGORIE_8_NAME,
      GDTFeld.FREIE_KATEGORIE_9_NAME,
      GDTFeld.FREIE_KATEGORIE_10_NAME
  };

  //Freie Kategorien: Feldkennung pos = Name, pos + 1 = Inhalt
  private int kategorieStart = 6330;
  /**
   * Highest code allowed for a category name.
   */
  private int kategorieEnd = 6398;
  /**
   * Code for the next category name; it advances by two after each successful addKategorie.
   */
  private int lastKategorie = kategorieStart;

  public GDTDatensatzUntersuchungUebermitteln() {
    super(GDTSatzart.DATEN_UNTERSUCHUNG_UEBERMITTELN_6310);
  }

  @Override
  public boolean isValid() {
    return getPatientenGeburtstag() != null
        && TextHelper.isNotNullOrEmpty(getPatientenNummer())
        && TextHelper.isNotNullOrEmpty(getPatientenName())
        && TextHelper.isNotNullOrEmpty(getPatientenVorname());
  }

  @Override
  protected GDTFeld[] getFeldOrder() {
    return feldOrder;
  }

  public GDTUntersuchungsTypen getUntersuchungsTyp() {
    GDTUntersuchungsTypen typ = null;

    String kennung = getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG);
    if (TextHelper.isNotNullOrEmpty(kennung)) {
      typ = GDTUntersuchungsTypen.fromString(kennung);
    }

    if (typ == null) {
      typ = GDTUntersuchungsTypen.ALLGEMEIN_UNSPEZIFIZIERT;
    }

    return typ;
  }

  public void setUntersuchungsTyp(GDTUntersuchungsTypen typ) {
    setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG, typ.getKennung());
  }

  /**
   * Day and time are both derived from the same Date.
   */
  public void setBehandlungsdatum(Date date) {
    setFeldValueAsDate(GDTFeld.BEHANDLLUNGSDATEN_TAG, date);
    setFeldValueAsTime(GDTFeld.BEHANDLLUNGSDATEN_UHRZEIT, date);
  }

  /**
   * Each call passes the text to setFeldValue under the diagnosis field; GDTExport calls it once
   * per diagnosis.
   */
  public void addDiagnose (String diagnose) {
    setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_DIAGNOSE, diagnose);
  }

  public void addBefund (String befund) {
    setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_BEFUND, befund);
  }

  public void addKommentar (String kommentar) {
    setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_KOMMENTAR, kommentar);
  }

  /**
   * The name is the main value, and format, content description and path are attached as
   * subfields.
   */
  public void addDatei (String name, String format, String inhalt, String pfad) {
    setFeldValueWithSubFeldern(GDTFeld.BEHANDLLUNGSDATEN_DATEI, name,
        Pair.of(GDTFeld.BEHANDLLUNGSDATEN_DATEIFORMAT, format),
        Pair.of(GDTFeld.BEHANDLLUNGSDATEN_DATEIINHALT, inhalt),
        Pair.of(GDTFeld.BEHANDLLUNGSDATEN_DATEILINK, pfad));
  }

  /**
   * Traced: the first call uses 6330 for the name and 6331 for the content and moves lastKategorie
   * to 6332, and the second call uses 6332 and 6333. When the name code passes 6398 or GDTFeld has
   * no constant for either code, the method throws and lastKategorie stays unchanged.
   */
  public void addKategorie(String kategorieName, String kategorieInhalt) throws Exception {
    int pos = lastKategorie;
    GDTFeld feldName = GDTFeld.getFromString(String.valueOf(pos));
    GDTFeld feldInhalt = GDTFeld.getFromString(String.valueOf(pos + 1));
    if (pos <= kategorieEnd && feldName != null && feldInhalt != null) {
      setFeldValueWithSubFeldern(feldName, kategorieName,
          Pair.of(feldInhalt, kategorieInhalt));
      // Name und Inhalt belegen je eine Feldkennung
      lastKategorie += 2;
      return;
    }
    throw new Exception("maximale Kategorieanzahl erreicht!");
  }
}
