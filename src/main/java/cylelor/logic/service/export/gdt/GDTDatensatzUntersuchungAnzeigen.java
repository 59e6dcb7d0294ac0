/*
 * Record of Satzart 6311 that requests the display of examination data, created fresh per lookup
 * as a prototype-scoped bean. It only fixes the field order and the validity rule.
 */
package cylelor.logic.service.export.gdt;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.utils.TextHelper;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Datensatzbeschreibung für die Anforderung der Anzeige von Untersuchungsdaten
 */
@Component
@Scope("prototype")
public class GDTDatensatzUntersuchungAnzeigen extends GDTDatensatz {

  /**
   * Includes treatment day, time and procedure code but no address or gender fields.
   */
  private static final GDTFeld[] feldOrder = new GDTFeld[]{
      GDTFeld.PATIENT_NUMMER,
      GDTFeld.PATIENT_NAMENSZUSATZ,
      GDTFeld.PATIENT_NAME,
      GDTFeld.PATIENT_VORNAME,
      GDTFeld.PATIENT_GEBDATUM,
      GDTFeld.PATIENT_TITEL,
      GDTFeld.BEHANDLLUNGSDATEN_TAG,
      GDTFeld.BEHANDLLUNGSDATEN_UHRZEIT,
      GDTFeld.BEHANDLLUNGSDATEN_VERFAHRENSKENNUNG
  };

  public GDTDatensatzUntersuchungAnzeigen() {
    super(GDTSatzart.DATEN_UNTERSUCHUNG_ANZEIGEN_6311);
  }

  @Override
  public boolean isValid() {
    // Only the patient number is required for validity.
    return TextHelper.isNotNullOrEmpty(getPatientenNummer());
  }

  @Override
  protected GDTFeld[] getFeldOrder() {
    return feldOrder;
  }
}
