/*
 * Lists the supported GDT definition versions, each with the code written into field 9218.
 */
package cylelor.logic.service.export.gdt;

/**
 * Versionen der GDT-Definition (Feld 9218)
 */
public enum GDTVersion {
  VERSION_2_1("02.10");

  private final String kennung;

  GDTVersion(String kennung) {
    this.kennung = kennung;
  }

  public String getKennung() {
    return kennung;
  }
}
