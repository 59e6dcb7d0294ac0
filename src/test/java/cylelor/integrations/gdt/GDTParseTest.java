/*
 * Parses GDT text directly through the record factory, with no Spring context. Rows are built by
 * IntegrationTest.gdt; for example, gdt("3000", "42") gives "011300042\r\n", a length of 9 plus
 * the value. The tests cover subfield rows that are missing or out of order, records and fields of
 * unknown numbers, and how the charset is chosen from field 9206.
 */
package cylelor.integrations.gdt;

import static cylelor.IntegrationTest.gdt;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cylelor.logic.service.export.gdt.GDTInput;
import cylelor.logic.service.export.gdt.GDTSatzart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules by which GDT files are read, without the server.
 */
class GDTParseTest {

    /**
     * Built directly from its row factory, so no server or beans are needed.
     */
    private final GDTDatensatzFactory factory = new GDTDatensatzFactory(new GDTZeileFactory());

    @Test
    void subfieldRowsMustFollowTheirFieldCompleteAndInOrder() {
        // The 6302 row is followed by only two of its subfield rows before the input ends, so
        // parsing fails for lack of rows.
        assertThatThrownBy(() -> parse(gdt("8000", "6310", "3000", "1", "6302", "bild", "6303", "JPEG", "6304", "Bild")))
                .isInstanceOf(GDTException.class).hasMessage("Nicht genügend Zeilen für Subfelder von Feld 6302");
        // All subfields are present here, but 6304 comes before 6303, so the order check fails.
        assertThatThrownBy(() -> parse(gdt("8000", "6310", "3000", "1", "6302", "bild", "6304", "Bild", "6303", "JPEG", "6305", "b.jpg")))
                .isInstanceOf(GDTException.class).hasMessage("Erwartetes Subfeld 6303 aber gefunden 6304");
    }

    @Test
    void rowsOfUnknownSatzartenAndUnknownFieldsAreSkipped() {
        // The first record has the unknown Satzart 9999 and is dropped together with its 3000 row;
        // in the second, the unknown field 9998 is skipped while 3000 still sets the patient
        // number.
        List<GDTDatensatz> records = parse(gdt("8000", "9999", "3000", "lost", "8000", "6300", "9998", "unknown", "3000", "42"));

        assertThat(records).hasSize(1);
        assertThat(records.get(0).getSatzart()).isEqualTo(GDTSatzart.STAMMDATEN_ANFORDERN_6300);
        assertThat(records.get(0).getPatientenNummer()).isEqualTo("42");

        // nor do they join the record before them
        records = parse(gdt("8000", "6300", "3000", "42", "8000", "9999", "3000", "lost"));
        assertThat(records).singleElement().satisfies(r -> assertThat(r.getPatientenNummer()).isEqualTo("42"));
    }

    @Test
    void theCharsetIsTheOneThatField9206Names(@TempDir File folder) throws Exception {
        // Only the factories are passed, since these calls read nothing but the given file.
        GDTInput input = new GDTInput(null, null, factory, new GDTZeileFactory());

        // As asserted, 9206 values 4, 1 and 7 select CP1252, US-ASCII and IBM437; a file without
        // 9206 falls back to IBM437.
        assertThat(input.getFileEncoding(write(folder, gdt("8000", "6301", "9206", "4")))).isEqualTo("CP1252");
        assertThat(input.getFileEncoding(write(folder, gdt("8000", "6301", "9206", "1")))).isEqualTo("US-ASCII");
        assertThat(input.getFileEncoding(write(folder, gdt("8000", "6301", "9206", "7")))).isEqualTo("IBM437");
        assertThat(input.getFileEncoding(write(folder, gdt("8000", "6301", "3000", "1")))).isEqualTo("IBM437");
    }

    private List<GDTDatensatz> parse(String gdt) {
        // The text is encoded and parsed as ISO-8859-1, so each character maps to exactly one
        // byte.
        return factory.fromInputStream(new ByteArrayInputStream(gdt.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1");
    }

    private static File write(File folder, String content) throws Exception {
        // Each call gets its own temp file in the JUnit folder, so the four cases don't overwrite
        // one another.
        File file = File.createTempFile("gdt", ".gdt", folder);
        Files.writeString(file.toPath(), content);
        return file;
    }
}
