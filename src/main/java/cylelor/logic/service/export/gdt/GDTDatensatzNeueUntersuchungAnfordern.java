/*
 * Record of Satzart 6302 that requests a new examination, registered as a prototype-scoped Spring
 * bean so that every lookup yields a fresh record. Patient data, the procedure code and the test
 * identifier are plain field values that are written in the order of feldOrder.
 */
package cylelor.logic.service.export.gdt;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.utils.TextHelper;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *  Datensatzbeschreibung für die Anforderung einer Untersuchung
 */
@Component
@Scope("prototype")
public class GDTDatensatzNeueUntersuchungAnfordern extends GDTDatensatz {

  /**
   * Output order of the fields, with patient data first and then the procedure code and the test
   * identifier.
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
      GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT
  };

  public GDTDatensatzNeueUntersuchungAnfordern() {
    super(GDTSatzart.NEUE_UNTERSUCHUNG_ANFORDERN_6302);
  }

  @Override
  public boolean isValid() {
    // Requires the birthday, patient number, surname and given name; title, address and gender are
    // optional.
    return getPatientenGeburtstag() != null
        && TextHelper.isNotNullOrEmpty(getPatientenNummer())
        && TextHelper.isNotNullOrEmpty(getPatientenName())
        && TextHelper.isNotNullOrEmpty(getPatientenVorname());
  }

  @Override
  protected GDTFeld[] getFeldOrder() {
    return feldOrder;
  }

  /**
   * Falls back to ALLGEMEIN_UNSPEZIFIZIERT when the field is empty or fromString yields null for
   * the stored code.
   */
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
    // typ must not be null, because its code is read directly.
    setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG, typ.getKennung());
  }

  public String getTestIdent() {
    return getFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT);
  }

  public void setTestIdent(String ident) {
    setFeldValue(GDTFeld.BEHANDLLUNGSDATEN_TESTIDENT, ident);
  }
}
