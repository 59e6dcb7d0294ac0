/*
 * Plain holder for one treatment data file entry read from a GDT record.
 * GDTDatensatz.getBehandlungsdatenDateien fills it with the entry's key (archivierungskenner) and
 * the format, content and link values from its sub-field rows.
 */
package cylelor.integrations.gdt;

public class GDTBehandlungsdatenDatei {

    /**
     * The parent row's value, which is also the key of its sub-rows in mapSubDataRows and of the
     * map that getBehandlungsdatenDateien returns.
     */
    private String archivierungskenner;
    private String format;
    private String inhalt;
    private String verweis;

    public String getArchivierungskenner() {
        return archivierungskenner;
    }

    public void setArchivierungskenner(final String archivierungskenner) {
        this.archivierungskenner = archivierungskenner;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(final String format) {
        this.format = format;
    }

    public String getInhalt() {
        return inhalt;
    }

    public void setInhalt(final String inhalt) {
        this.inhalt = inhalt;
    }

    public String getVerweis() {
        return verweis;
    }

    public void setVerweis(final String verweis) {
        this.verweis = verweis;
    }
}
