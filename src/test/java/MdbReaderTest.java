import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MdbReaderTest {
    @TempDir
    static Path folder;
    static String file;

    @BeforeAll
    static void createDatabase() throws Exception {
        file = folder.resolve("test.accdb").toString();
        try (Database database = DatabaseBuilder.create(Database.FileFormat.V2016, new File(file))) {
            Table people = new TableBuilder("People").addColumn(new ColumnBuilder("Id", DataType.LONG))
                    .addColumn(new ColumnBuilder("Name", DataType.MEMO)).addColumn(new ColumnBuilder("Born", DataType.SHORT_DATE_TIME))
                    .toTable(database);
            people.addRow(1, "a\\b\"c\nd\re\tf\u0001", LocalDateTime.of(2024, 1, 5, 9, 30, 15, 250_000_000));
            people.addRow(2, null, null);
            new TableBuilder("Alpha").addColumn(new ColumnBuilder("Flag", DataType.BOOLEAN)).toTable(database).addRow(true);
            new TableBuilder("Blobs").addColumn(new ColumnBuilder("Data", DataType.OLE)).toTable(database).addRow((Object) new byte[] {1});
        }
    }

    static List<String> run(String... arguments) {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured));
        try {
            MdbReader.main(arguments);
        } finally {
            System.setOut(standardOut);
        }
        return captured.toString().lines().toList();
    }

    @Test
    void listsTablesSorted() {
        List<String> lines = run(file, "--list-tables");
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).contains("\"tables\":[\"Alpha\",\"Blobs\",\"People\"]") && lines.get(0).contains("\"kind\":\"table_directory\""), lines.get(0));
    }

    @Test
    void exportsTablesInArgumentOrder() {
        String lines = String.join("\n", run(file, "People", "Alpha"));
        assertTrue(lines.matches("\\{.*\"kind\":\"table_start\".*\n\\{.*\n\\{.*\n\\{.*\"kind\":\"table_end\".*\n\\{.*\"table\":\"Alpha\".*\n.*\n.*\"count\":1.*"), lines);
        assertTrue(lines.contains("\"fields\":[\"Id\",\"Name\",\"Born\"]") && lines.contains("\"count\":2"), lines);
        assertTrue(lines.contains("\"row\":{\"Id\":1,\"Name\":\"a\\\\b\\\"c\\nd\\re\\tf\\u0001\",\"Born\":\"2024-01-05T09:30:15\"}"), lines);
        assertTrue(lines.contains("\"row\":{\"Id\":2,\"Name\":null,\"Born\":null}") && lines.contains("\"row\":{\"Flag\":true}"), lines);
    }

    /** main calls System.exit on failure, so it runs in a child process; returns its stdout and stderr. */
    static String fail(String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "MdbReader"));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).start();
        String output = new String(process.getInputStream().readAllBytes()) + new String(process.getErrorStream().readAllBytes());
        assertEquals(2, process.waitFor(), output);
        return output;
    }

    @Test
    void reportsFailureWithExitCodeTwo() throws Exception {
        assertEquals("MDB read failed: IllegalArgumentException\n", fail(file));
        assertEquals("MDB read failed: IOException\n", fail(file, "--list-tables", "Alpha"));
        assertEquals("MDB read failed: FileNotFoundException\n", fail(file + ".none", "Alpha"));
        String blob = fail(file, "Alpha", "Blobs");
        assertTrue(blob.matches("(?s)(\\{[^\n]*\n){4}MDB read failed: IllegalArgumentException\n"), blob);
    }
}
