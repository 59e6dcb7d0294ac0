package cylelor.logic.service.export.gdt;

/**
 * Verfahrenskennungen einer Untersuchung (Feld 8402)
 */
public enum GDTUntersuchungsTypen {
  ALLGEMEIN_UNSPEZIFIZIERT("ALLG00");

  private final String kennung;

  GDTUntersuchungsTypen(String kennung) {
    this.kennung = kennung;
  }

  public String getKennung() {
    return kennung;
  }

  /**
   * @return der Typ zur Kennung, oder null wenn sie unbekannt ist
   */
  public static GDTUntersuchungsTypen fromString(String kennung) {
    for (GDTUntersuchungsTypen typ : values()) {
      if (typ.kennung.equals(kennung)) {
        return typ;
      }
    }
    return null;
  }
}
