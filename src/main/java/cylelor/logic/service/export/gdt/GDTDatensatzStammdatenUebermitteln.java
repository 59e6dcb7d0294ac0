/*
 * Record of Satzart 6301 that transmits patient master data, created fresh per lookup as a
 * prototype-scoped bean. It adds no fields of its own and only fixes the field order and the
 * validity rule.
 */
package cylelor.logic.service.export.gdt;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.utils.TextHelper;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *  Datensatzbeschreibung für die Übermittlung von Stammdaten
 */
@Component
@Scope("prototype")
public class GDTDatensatzStammdatenUebermitteln extends GDTDatensatz {

  /**
   * Patient fields in their output order, with no treatment data.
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
      GDTFeld.PATIENT_GESCHLECHT
  };

  public GDTDatensatzStammdatenUebermitteln() {
    super(GDTSatzart.STAMMDATEN_UEBERMITTELN_6301);
  }

  @Override
  public boolean isValid() {
    // Valid only with a birthday, patient number, surname and given name.
    return getPatientenGeburtstag() != null
        && TextHelper.isNotNullOrEmpty(getPatientenNummer())
        && TextHelper.isNotNullOrEmpty(getPatientenName())
        && TextHelper.isNotNullOrEmpty(getPatientenVorname());
  }

  @Override
  protected GDTFeld[] getFeldOrder() {
    return feldOrder;
  }
}
