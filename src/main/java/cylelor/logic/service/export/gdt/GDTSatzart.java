package cylelor.logic.service.export.gdt;

/**
 * Die Satzarten des GDT (Feld 8000)
 */
public enum GDTSatzart {
  STAMMDATEN_ANFORDERN_6300("6300"),
  STAMMDATEN_UEBERMITTELN_6301("6301"),
  NEUE_UNTERSUCHUNG_ANFORDERN_6302("6302"),
  DATEN_UNTERSUCHUNG_UEBERMITTELN_6310("6310"),
  DATEN_UNTERSUCHUNG_ANZEIGEN_6311("6311");

  private final String kennung;

  GDTSatzart(String kennung) {
    this.kennung = kennung;
  }

  public String getKennung() {
    return kennung;
  }

  /**
   * @return die Satzart zur Kennung, oder null wenn sie unbekannt ist
   */
  public static GDTSatzart fromString(String kennung) {
    for (GDTSatzart satzart : values()) {
      if (satzart.kennung.equals(kennung)) {
        return satzart;
      }
    }
    return null;
  }
}
