/*
 * Opens an Access database file read-only with Jackcess and writes newline-delimited JSON records
 * to standard output. With the single argument --list-tables it writes one sorted table directory.
 * Otherwise, for each named table, it writes a table_start record, one row record per row and a
 * table_end record. The json method serializes every record recursively, and any failure ends the
 * process with exit code 2.
 */
import com.healthmarketscience.jackcess.Column;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.DateTimeType;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public final class MdbReader {
    /**
     * Recursive serializer: null, Boolean and Number go out bare, a Map becomes an object with
     * stringified keys, an Iterable becomes an array and anything else becomes a quoted string;
     * for example a map of "a" to a list of 1 and "x" gives {"a":[1,"x"]}.
     */
    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof Boolean || value instanceof Number) return value.toString();
        if (value instanceof Map<?, ?>) {
            StringJoiner object = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) value).forEach((key, item) -> object.add(json(key.toString()) + ":" + json(item)));
            return object.toString();
        }
        if (value instanceof Iterable<?>) {
            StringJoiner array = new StringJoiner(",", "[", "]");
            for (Object item : (Iterable<?>) value) array.add(json(item));
            return array.toString();
        }
        // Fractional seconds are dropped, and the formatted text then goes through the string
        // escaping below.
        if (value instanceof LocalDateTime) value = ((LocalDateTime) value).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        // The exception propagates up to main, so a single binary cell aborts the whole run with
        // exit code 2.
        if (value instanceof byte[]) throw new IllegalArgumentException("Unsupported binary field");
        StringBuilder text = new StringBuilder("\"");
        for (char character : value.toString().toCharArray()) {
            switch (character) {
                case '\\' -> text.append("\\\\");
                case '"' -> text.append("\\\"");
                case '\n' -> text.append("\\n");
                case '\r' -> text.append("\\r");
                case '\t' -> text.append("\\t");
                default -> {
                    if (character < 0x20) text.append(String.format("\\u%04x", (int) character));
                    else text.append(character);
                }
            }
        }
        return text.append('"').toString();
    }

    public static void main(String[] arguments) {
        try {
            // A path plus at least one table name or the listing flag is required.
            if (arguments.length < 2) throw new IllegalArgumentException("Expected MDB path and table names");
            try (Database database = new DatabaseBuilder(new File(arguments[0]))
                    .setReadOnly(true)
                    .open();
                    BufferedWriter output = new BufferedWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8))) {
                // Date columns are returned as LocalDateTime so that json's formatting branch
                // applies to them.
                database.setDateTimeType(DateTimeType.LOCAL_DATE_TIME);
                // The flag is honoured only as the sole argument after the path; in any other
                // position it is looked up as a table name.
                if (arguments.length == 2 && arguments[1].equals("--list-tables")) {
                    List<String> names = new ArrayList<>(database.getTableNames());
                    Collections.sort(names);
                    output.write(json(Map.of("kind", "table_directory", "tables", names)));
                    output.newLine();
                    output.flush();
                    return;
                }
                for (int argIndex = 1; argIndex < arguments.length; ++argIndex) {
                    String name = arguments[argIndex];
                    Table table = database.getTable(name);
                    // Tables named earlier have already been written when this aborts the run.
                    if (table == null) throw new IOException("Missing required table: " + name);
                    List<String> fields = new ArrayList<>();
                    for (Column column : table.getColumns()) fields.add(column.getName());
                    // This count is the row count the table reports, whereas table_end carries the
                    // number of rows actually iterated.
                    output.write(json(Map.of("kind", "table_start", "table", name, "count", table.getRowCount(), "fields", fields)));
                    output.newLine();
                    int count = 0;
                    for (Row row : table) {
                        output.write(json(Map.of("kind", "row", "table", name, "row", row)));
                        output.newLine();
                        // With 300 rows, flushes happen after rows 128 and 256, and the last 44
                        // rows are flushed after table_end.
                        if (++count % 128 == 0) output.flush();
                    }
                    output.write(json(Map.of("kind", "table_end", "table", name, "count", count)));
                    output.newLine();
                    output.flush();
                }
            }
        } catch (Exception exception) {
            // Only the exception's class name is printed, not its message; the resources have
            // already been closed when this runs.
            System.err.println("MDB read failed: " + exception.getClass().getSimpleName());
            System.exit(2);
        }
    }
}
