/*
 * Reads GDT records from a file or stream into a GDTFile, and finds the charset a GDT file
 * declares. Parsing delegates line decoding to GDTDatensatzFactory and wraps the records via
 * createNewGDTFile from the base class. getFileEncoding reads the file with the default charset,
 * returns the charset mapped from the first ZEICHENSATZ row whose value can be mapped, and falls
 * back to the default charset when no such row exists or reading fails, so its result can be
 * passed to parseGDTFile as the charset name.
 */
package cylelor.logic.service.export.gdt;

import cylelor.context.RezourceLoader;
import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.integrations.gdt.GDTDatensatzFactory;
import cylelor.integrations.gdt.GDTFeld;
import cylelor.integrations.gdt.GDTZeile;
import cylelor.integrations.gdt.GDTZeileFactory;
import cylelor.logic.service.cubeos.CubeOSConfigService;
import cylelor.utils.TextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GDTInput extends GDTBase {
    private final Logger logger = LoggerFactory.getLogger(GDTInput.class);
    private final GDTDatensatzFactory gdtDatensatzFactory;
    private final GDTZeileFactory gdtZeileFactory;

    public GDTInput(CubeOSConfigService cubeOSConfigService, RezourceLoader rezLoader,
                    GDTDatensatzFactory gdtDatensatzFactory, GDTZeileFactory gdtZeileFactory) {
        super(cubeOSConfigService, rezLoader);
        this.gdtDatensatzFactory = gdtDatensatzFactory;
        this.gdtZeileFactory = gdtZeileFactory;
    }

    public GDTFile parseGDTFile(File source, String charsetName) throws Exception {
        logger.info("Lese Datei: {}", source.getName());
        // try-with-resources closes the file stream even when parsing throws; the stream overload
        // below leaves closing to its caller.
        try (FileInputStream fis = new FileInputStream(source)) {
            return parseGDTFile(fis, charsetName);
        }
    }

    public GDTFile parseGDTFile(InputStream source, String charsetName) throws Exception {
        List<GDTDatensatz> datensaetze = this.gdtDatensatzFactory.fromInputStream(source, charsetName);
        return createNewGDTFile(datensaetze);
    }

    public String getFileEncoding(File file) {
        try (Scanner scanner = new Scanner(file, this.getDefaultCharset())) {
            while (scanner.hasNextLine()) {
                String sRow = scanner.nextLine();
                if (TextHelper.isNotNullOrEmpty(sRow)) {
                    GDTZeile row = this.gdtZeileFactory.fromString(sRow);
                    if ((row != null) && (row.getFeld() == GDTFeld.ZEICHENSATZ)) {
                        try {
                            // A value that cannot be mapped is logged and the scan continues with
                            // later lines, so a later ZEICHENSATZ row can still supply the
                            // charset.
                            return this.getCharsetNameFromValue(row.getValue());
                        } catch (Exception e) {
                            this.logger.error("GDTInput", e);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            this.logger.error("GDTInput", t);
        }
        return this.getDefaultCharset();
    }
}
