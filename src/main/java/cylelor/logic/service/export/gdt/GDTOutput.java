/*
 * Serialises a GDTFile's records and delivers them as one numbered CUBEOUT file in the configured
 * output directory, or prints them to standard output when no directory is configured. Each record
 * is first rendered to text, then appended to a temp file encoded in that record's own charset.
 * The lowest free three-digit extension is chosen, the temp file is moved atomically into place
 * and made readable and writable by all. writeGDTFile is synchronized so two calls on this bean
 * cannot choose the same number; writeDataFile copies an arbitrary stream into the same directory.
 */
package cylelor.logic.service.export.gdt;

import cylelor.context.RezourceLoader;
import cylelor.integrations.gdt.GDTDatensatz;
import cylelor.logic.service.cubeos.CubeOSConfigService;
import cylelor.utils.StreamHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.boot.system.ApplicationTemp;
import org.springframework.stereotype.Component;

@Component
public class GDTOutput extends GDTBase {
    /**
     * With matches() the whole name must end in a dot and exactly three digits: "CUBEOUT.004"
     * yields "004", "A.12" and "A.1234" do not match, and files with other stems that do match
     * also take up numbers.
     */
    private static final Pattern FILEENDING_PATTERN = Pattern.compile(".*?\\.([0-9]{3})");
    private ApplicationTemp appTempDir = new ApplicationTemp();

    public GDTOutput(CubeOSConfigService cubeOSConfigService, RezourceLoader rezLoader) {
        super(cubeOSConfigService, rezLoader);
    }

    public synchronized void writeGDTFile(GDTFile file) throws Exception {
        //Iterate over all GDTDatensatz instances from GDTFile instance and write the data
        //into separate StringWriter instances
        Map<GDTDatensatz, StringWriter> mapSW = new LinkedHashMap<>();
        for (GDTDatensatz datensatz : file.getGDTDatensaetze()) {
            StringWriter sw = new StringWriter();
            datensatz.writeDatensatz(sw);
            mapSW.put(datensatz, sw);
        }
        String sOutputPath = getOutputPath();
        if (sOutputPath != null) {
            //Create tmp File to write GDT data into
            File tmpFile = new File(this.appTempDir.getDir(), UUID.randomUUID().toString());

            //Iterate over all StringWriter instance created above and write it into temp file
            mapSW.forEach((datensatz, sw) -> {
                try {
                    //Determine charset
                    String charsetName = GDTOutput.this.getCharsetNameFromValue(datensatz.getEncodingValue());

                    //Create output writer
                    CharsetEncoder encoder = Charset.forName(charsetName).newEncoder()
                            .onMalformedInput(CodingErrorAction.REPLACE)
                            .onUnmappableCharacter(CodingErrorAction.REPLACE);
                    // Append mode lets each record add to the same temp file with its own encoder;
                    // REPLACE writes a substitute for characters the charset cannot encode instead
                    // of failing.
                    try (FileOutputStream fos = new FileOutputStream(tmpFile, true);
                         Writer writer = new BufferedWriter(new OutputStreamWriter(fos, encoder));) {
                        //Write data
                        writer.write(sw.toString());
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // forEach's lambda cannot throw checked exceptions, so failures are wrapped in
                    // an Error, which leaves writeGDTFile and skips the move.
                    throw new Error(t);
                }
            });

            //Determine the first free numeric extension of the output GDT file
            File fOutputDir = new File(sOutputPath);
            // listFiles returns null when the directory is missing or unreadable, which the check
            // below treats as no existing files.
            File[] lstExistingFiles = fOutputDir.listFiles((dir, name) -> FILEENDING_PATTERN.matcher(name).matches());
            SortedSet<Integer> setExistingExtensions = new TreeSet<>();
            // Picks the lowest free number from 1: existing 001, 002, 004 gives 003; existing 001
            // to 003 gives 004; with 001 to 999 all taken the write fails.
            int nCounter = 1;
            if (lstExistingFiles != null) {
                for (File f : lstExistingFiles) {
                    Matcher matcher = FILEENDING_PATTERN.matcher(f.getName());
                    if (matcher.matches()) {
                        String sEnding = matcher.group(1);
                        setExistingExtensions.add(NumberUtils.toInt(sEnding));
                    }
                }
            }
            // The set is ascending, so numbers below the counter (such as 000) are passed over and
            // the first gap above it stops the scan.
            for (Integer i : setExistingExtensions) {
                if (nCounter == i) {
                    nCounter++;
                    continue;
                } else if (nCounter < i) {
                    break;
                }
            }
            if (nCounter > 999) {
                throw new Exception("no free file name in " + sOutputPath);
            }
            // leftPad gives three digits, e.g. 7 becomes "CUBEOUT.007".
            String sOutputFileName = "CUBEOUT." + StringUtils.leftPad(String.valueOf(nCounter), 3, "0");

            //Move tmp File to output directory and set permissions of target file
            Files.move(tmpFile.toPath(), fOutputDir.toPath().resolve(sOutputFileName), StandardCopyOption.ATOMIC_MOVE);
            // Setting POSIX permissions throws UnsupportedOperationException on file systems
            // without POSIX attributes.
            Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rw-rw-rw-");
            Files.setPosixFilePermissions(fOutputDir.toPath().resolve(sOutputFileName), permissions);
        } else {
            // Without an output path the rendered records go to standard output in record order,
            // and no temp file is created.
            mapSW.values().forEach(System.out::print);
        }
    }

    /**
     * Returns the given name in both branches; without an output path nothing is written, and with
     * one an existing file of that name is overwritten because FileOutputStream truncates it.
     */
    public String writeDataFile(InputStream is, String filename) throws Exception {
        String sOutputPath = getOutputPath();
        if (sOutputPath == null) {
            return filename;
        }
        File fOut = new File(sOutputPath, filename);
        StreamHelper.transfer(is, new FileOutputStream(fOut), true);
        Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rw-rw-rw-");
        Files.setPosixFilePermissions(fOut.toPath(), permissions);
        return filename;
    }
}
