/*
 * Record of Satzart 6300 that requests patient master data and carries only the patient number.
 * Every patient setter except the one for the number is overridden to store nothing, and the
 * matching getters return null. Filling it with a full patient therefore leaves only the number in
 * the record.
 */
package cylelor.logic.service.export.gdt;

import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.model.common.Gender;
import cylelor.utils.TextHelper;

import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *  Datensatzbeschreibung für die Anforderung von Stammdaten
 */
@Component
@Scope("prototype")
public class GDTDatensatzStammdatenAnfordern extends GDTDatensatz {

  /**
   * Only the patient number is written for this record type.
   */
  private static final GDTFeld[] feldOrder = new GDTFeld[]{
      GDTFeld.PATIENT_NUMMER
  };

  public GDTDatensatzStammdatenAnfordern() {
    super(GDTSatzart.STAMMDATEN_ANFORDERN_6300);
  }

  @Override
  public boolean isValid() {
    // A record counts as valid as soon as it has a non-empty patient number.
    return TextHelper.isNotNullOrEmpty(getPatientenNummer());
  }

  @Override
  protected GDTFeld[] getFeldOrder() {
    return feldOrder;
  }

  /**
   * Ignores its input, like every other patient setter below except the patient number setter.
   */
  @Override
  public void setPatientenName(String name) {
    //do nothing
  }

  @Override
  public void setPatientenVorname(String name) {
    //do nothing
  }

  @Override
  public void setPatientenTitel(String titel) {
    //do nothing
  }

  @Override
  public void setPatientenGeburtstag(Date date) {
    //do nothing
  }

  @Override
  public void setPatientenGeschlecht(Gender gender) {
    //do nothing
  }

  @Override
  public void setPatientenPlzUndWohnort(String plz, String ort) {
    //do nothing
  }

  @Override
  public void setPatientenStrasse(String strasse) {
    //do nothing
  }

  /**
   * Returns null whatever the base class may hold, like the other patient getters below.
   */
  @Override
  public String getPatientenName() {
    //do nothing
    return null;
  }

  @Override
  public String getPatientenVorname() {
    //do nothing
    return null;
  }

  @Override
  public String getPatientenTitel() {
    //do nothing
    return null;
  }

  @Override
  public Date getPatientenGeburtstag() {
    //do nothing
    return null;
  }

  @Override
  public Gender getPatientenGeschlecht() {
    //do nothing
    return null;
  }

  @Override
  public String getPatientenStrasse() {
    //do nothing
    return null;
  }

  @Override
  public String getPatientenPlz() {
    //do nothing
    return null;
  }

  @Override
  public String getPatientenWohnort() {
    //do nothing
    return null;
  }

  @Override
  public String getPatientenPlzUndWohnort() {
    //do nothing
    return null;
  }
}
