package cylelor.logic.service.export.gdt;

import cylelor.integrations.gdt.GDTDatensatz;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance, so record lists are never shared
 * between exports.
 */
@Component
@Scope("prototype")
public class GDTFile {
    // Injected into every instance the container creates, whichever constructor it picks.
    @Autowired
    private GDTOutput gdtOutput;
    private List<GDTDatensatz> listDatensaetze;

    /**
     * Create new GDTFile instance
     * @param gdtOutput GDTOutput instance used to write the file
     */
    public GDTFile(GDTOutput gdtOutput) {
        // Leaves the record list null; call setDatensaetze before addDatensatz or before write()
        // reads the records.
        this.gdtOutput = gdtOutput;
    }

    public GDTFile(GDTOutput gdtOutput, List<GDTDatensatz> listDatensaetze) {
        this.gdtOutput = gdtOutput;
        this.listDatensaetze = listDatensaetze;
    }

    /**
     * Starts with an empty mutable list so addDatensatz works. Outside the container gdtOutput
     * stays null, so write() then needs one of the first two constructors.
     */
    public GDTFile() {
        this(new ArrayList<>());
    }

    public GDTFile(List<GDTDatensatz> listDatensaetze) {
        this.listDatensaetze = listDatensaetze;
    }

    public void write() throws Exception {
        this.gdtOutput.writeGDTFile(this);
    }

    public List<GDTDatensatz> getGDTDatensaetze() {
        return listDatensaetze;
    }

    public void addDatensatz(GDTDatensatz datensatz) {
        listDatensaetze.add(datensatz);
    }

    public void setDatensaetze(List<GDTDatensatz> listDatensaetze) {
        this.listDatensaetze = listDatensaetze;
    }
}
