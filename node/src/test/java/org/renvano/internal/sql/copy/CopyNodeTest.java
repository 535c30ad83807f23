/*
 * Tests the node's COPY handler end to end by building CopyCommand objects directly and checking
 * the returned counts, the written files and the table contents. One node and one in-memory S3
 * server start once for the class, in a shared temporary directory, and stop after all tests. Each
 * test makes fresh tables through table() or typesTable(), whose names come from one counter, so
 * tests sharing the node never write into each other's tables. Table contents are read with
 * CopyExample.rows, which sorts them by text, so comparisons do not depend on storage order.
 * Failures are matched by a text fragment of the cause of the future's exception.
 */
package org.renvano.internal.sql.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyCommand;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocation;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationSelect;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationTable;
import org.apache.ignite3.internal.sql.engine.sql.copy.SqlCopyFormat;
import org.apache.ignite3.sql.ColumnType;
import org.gaul.s3proxy.S3Proxy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.internal.node.NodeMain;
import org.renvano.internal.node.TestNodes;

/** COPY through the handler that the node loaded, as the SQL engine hands it the commands. */
class CopyNodeTest {
    /**
     * Static, so JUnit gives one directory to the whole class; each test picks its own file names
     * inside it.
     */
    @TempDir
    static Path dir;

    private static NodeMain node;

    private static S3Proxy s3;

    /**
     * Number of the next table: table() and typesTable() name tables T0, T1 and so on, then
     * increment it.
     */
    private static int tables;

    @BeforeAll
    static void start() throws Exception {
        // The S3 server starts first on a free port; s3Properties later reads the port from the
        // running server.
        s3 = CopyExample.startS3(TestNodes.freePort(), "bucket");
        node = NodeMain.start(Files.writeString(dir.resolve("node.conf"), "").toString(),
                String.valueOf(TestNodes.freePort()), dir.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        // The node stops before the S3 server.
        node.stop();
        s3.stop();
    }

    @Test
    void csvWithAndWithoutHeaderIntoTableAndBack() throws Exception {
        String t = table();
        // The file has only name and id, in the other order and in lower case; the expected rows
        // show the header matched to NAME and ID regardless of case, with SCORE left null.
        Path in = Files.writeString(dir.resolve("in.csv"), "name,id\nAnn,1\nBob,2\n");
        // The header names the file's columns.
        assertEquals(2, copy(path(in), table(t), Map.of("header", "true")));
        assertEquals("[[1, Ann, null], [2, Bob, null]]", CopyExample.rows(node, t).toString());

        Path out = dir.resolve("out.csv");
        // With header true, the first line is the table's columns in table order, and the null
        // SCORE becomes an empty last field, as in "1,Ann,".
        assertEquals(2, copy(table(t), path(out), Map.of("header", "true")));
        assertEquals("ID,NAME,SCORE", Files.readAllLines(out).get(0));
        // The lines are sorted because the test does not rely on the order in which rows leave the
        // table; digits sort before the header's I.
        assertEquals(List.of("1,Ann,", "2,Bob,", "ID,NAME,SCORE"), sortedLines(out));
        // Writing to out.csv again without a header leaves only the two data lines, so the earlier
        // content is replaced, not appended to.
        assertEquals(2, copy(table(t), path(out), Map.of()));
        assertEquals(List.of("1,Ann,", "2,Bob,"), sortedLines(out));

        // Without a header, the values go to all columns in their order.
        String other = table();
        // The empty last field reads back as null, which is why the two tables end up equal.
        assertEquals(2, copy(path(out), table(other), Map.of()));
        assertEquals(CopyExample.rows(node, t), CopyExample.rows(node, other));
    }

    @Test
    void selectIntoCsv() throws Exception {
        Path out = dir.resolve("select.csv");
        // The select location carries its columns and an iterator of value rows; an iterator can
        // be walked only once, so this location serves a single copy.
        CopyLocationSelect select = new CopyLocationSelect(List.of(new Column("N", ColumnType.STRING, true),
                new Column("X", ColumnType.INT64, true)), List.<List<?>>of(List.of("a", 1L), List.of("b", 2L)).iterator());
        assertEquals(2, copy(select, path(out), Map.of("header", "true")));
        // Compared unsorted: the file keeps the iterator's order with the header first, and the
        // INT64 values print as 1 and 2.
        assertEquals(List.of("N,X", "a,1", "b,2"), Files.readAllLines(out));
    }

    @Test
    void s3BothWays() throws Exception {
        String t = table();
        // The second line's empty last field loads as a null SCORE.
        copy(path(Files.writeString(dir.resolve("s3.csv"), "1,a,1.5\n2,b,\n")), table(t), Map.of());
        // Copied into a HashMap because the map from s3Properties is immutable and header has to
        // be added.
        Map<String, String> props = new HashMap<>(CopyExample.s3Properties(s3));
        props.put("header", "true");
        assertEquals(2, copy(table(t), new CopyLocationPath("s3://bucket/dir/t.csv"), props));
        String back = table();
        assertEquals(2, copy(new CopyLocationPath("s3://bucket/dir/t.csv"), table(back), props));
        assertEquals(CopyExample.rows(node, t), CopyExample.rows(node, back));

        // A key that was never written fails, and the cause's text carries the S3 error code
        // NoSuchKey.
        assertFails(new CopyLocationPath("s3://bucket/none.csv"), table(back), props, "NoSuchKey");

        for (SqlCopyFormat format : List.of(SqlCopyFormat.PARQUET, SqlCopyFormat.ICEBERG)) {
            // The object key ends in the format's string form, such as t.PARQUET; header stays in
            // the properties for these formats too.
            CopyLocationPath file = new CopyLocationPath("s3://bucket/dir/t." + format);
            assertEquals(2, copy(format, table(t), file, props));
            String formatBack = table();
            assertEquals(2, copy(format, file, table(formatBack), props));
            assertEquals(CopyExample.rows(node, t), CopyExample.rows(node, formatBack));
        }
    }

    @Test
    void propertiesAndTargetColumns() throws Exception {
        String t = table();
        // Written as ISO-8859-1 bytes, so é and ü are single bytes that would decode differently
        // as UTF-8; the charset property makes the read match.
        Path in = Files.write(dir.resolve("props.csv"), "é |  7 | N\nü|8| 2.5 \n".getBytes(Charset.forName("ISO-8859-1")));
        // Target columns take the file's fields by position: the first goes to NAME, the second to
        // ID, the third to SCORE. With trim, "é " becomes é and " 7 " becomes 7; "N" matches the
        // null property and gives null; " 2.5 " gives 2.5. The result is [7, é, null] and [8, ü,
        // 2.5].
        assertEquals(2, copy(path(in), new CopyLocationTable(t, List.of("NAME", "ID", "SCORE")),
                Map.of("delimiter", "|", "null", "N", "trim", "true", "charset", "ISO-8859-1")));
        assertEquals("[[7, é, null], [8, ü, 2.5]]", CopyExample.rows(node, t).toString());
    }

    @Test
    void errorsFailTheCommand() throws Exception {
        String t = table();
        // The first line fits; the x in the second line's ID makes the whole command fail.
        Path bad = Files.writeString(dir.resolve("bad.csv"), "1,a,1.5\nx,b,2\n");
        assertFails(path(bad), table(t), Map.of(), "Value 'x' does not fit column ID of type INT32");
        assertFails(path(Files.writeString(dir.resolve("short.csv"), "1,a\n")), table(t), Map.of(),
                "Row of 2 values does not fit 3 columns");
        assertFails(path(dir.resolve("missing.csv")), table(t), Map.of(), "NoSuchFileException");
        // Each line has three values against one target column, yet the expected error is the
        // unknown column, so target columns are checked before row sizes.
        assertFails(path(bad), new CopyLocationTable(t, List.of("NOPE")), Map.of(), "Column NOPE not found in table");
        assertFails(path(bad), table("NOPE"), Map.of(), "Table NOPE not found");
        // A table cannot be copied into a select location; the handler rejects that pair of
        // locations.
        assertFails(table(t), new CopyLocationSelect(List.of(), List.<List<?>>of().iterator()), Map.of(),
                "Unexpected locations COPY FROM");
    }

    @Test
    void parquetAndIcebergRoundTripsOfEveryColumnType() throws Exception {
        String all = typesTable();
        // The first line sets every column; the second gives only ID, so its nine empty fields
        // load as nulls in all nullable columns and the round trip covers a null of every type.
        copy(path(Files.writeString(dir.resolve("types.csv"), "1,true,-8,-16,-64,1.5,2.25,s,0aff,"
                + "6f1c2b3a-0000-4000-8000-00000000000a\n2,,,,,,,,,\n")), table(all), Map.of());
        for (SqlCopyFormat format : List.of(SqlCopyFormat.PARQUET, SqlCopyFormat.ICEBERG)) {
            CopyLocationPath file = path(dir.resolve("types." + format));
            assertEquals(2, copy(format, table(all), file, Map.of()));
            String back = typesTable();
            assertEquals(2, copy(format, file, table(back), Map.of()));
            // Equality holds even for the BA column because rows turns byte arrays into text.
            assertEquals(CopyExample.rows(node, all), CopyExample.rows(node, back));
        }
    }

    @Test
    void parquetAndIcebergTargetColumnsAndMissingOnes() throws Exception {
        String t = table();
        copy(path(Files.writeString(dir.resolve("t.csv"), "1,a,1.5\n2,b,2.5\n")), table(t), Map.of());
        for (SqlCopyFormat format : List.of(SqlCopyFormat.PARQUET, SqlCopyFormat.ICEBERG)) {
            CopyLocationPath file = path(dir.resolve("t." + format));
            copy(format, table(t), file, Map.of());
            String part = table();
            // Only name and id are taken from the file, given in lower case; the expected rows
            // show them matched to NAME and ID, with SCORE left null.
            assertEquals(2, copy(format, file, new CopyLocationTable(part, List.of("name", "id")), Map.of()));
            assertEquals("[[1, a, null], [2, b, null]]", CopyExample.rows(node, part).toString());

            assertFails(format, file, new CopyLocationTable(part, List.of("NOPE")), Map.of(), "Column NOPE not found in");
            // A missing path fails differently for each format: Parquet with
            // FileNotFoundException, Iceberg with "Table does not exist".
            assertFails(format, path(dir.resolve("none")), table(part), Map.of(),
                    format == SqlCopyFormat.PARQUET ? "FileNotFoundException" : "Table does not exist");
        }
    }

    /** Creates a table of every column type, with an INT32 primary key, and answers its name. */
    private static String typesTable() {
        // Shares the counter with table(), so the two never produce the same name.
        String name = "T" + tables++;
        CopyExample.createTable(node, name, "ID", ColumnType.INT32, "B", ColumnType.BOOLEAN, "I8", ColumnType.INT8,
                "I16", ColumnType.INT16, "I64", ColumnType.INT64, "F", ColumnType.FLOAT, "D", ColumnType.DOUBLE,
                "S", ColumnType.STRING, "BA", ColumnType.BYTE_ARRAY, "U", ColumnType.UUID);
        return name;
    }

    /** Creates a table (ID INT32 primary key, NAME STRING, SCORE DOUBLE) and answers its name. */
    private static String table() {
        String name = "T" + tables++;
        CopyExample.createTable(node, name, "ID", ColumnType.INT32, "NAME", ColumnType.STRING, "SCORE", ColumnType.DOUBLE);
        return name;
    }

    private static CopyLocationTable table(String name) {
        return new CopyLocationTable(name, List.of());
    }

    private static CopyLocationPath path(Path file) {
        return new CopyLocationPath(file.toString());
    }

    private static long copy(CopyLocation from, CopyLocation into, Map<String, String> properties) throws Exception {
        return copy(SqlCopyFormat.CSV, from, into, properties);
    }

    private static long copy(SqlCopyFormat format, CopyLocation from, CopyLocation into, Map<String, String> properties)
            throws Exception {
        // The count is cast to Long, so a count of any other type fails here with
        // ClassCastException; a failed copy throws ExecutionException from get.
        return (Long) node.copyHandler().handle(node.tableManager(), new CopyCommand(from, into, format, properties))
                .get().next().get(0);
    }

    private static void assertFails(CopyLocation from, CopyLocation into, Map<String, String> properties, String message) {
        assertFails(SqlCopyFormat.CSV, from, into, properties, message);
    }

    private static void assertFails(SqlCopyFormat format, CopyLocation from, CopyLocation into, Map<String, String> properties,
            String message) {
        // The check runs on the cause's toString, which begins with the exception's class name, so
        // fragments such as NoSuchFileException match as well as messages; the cause's text is
        // also the assertion's failure message.
        ExecutionException e = assertThrows(ExecutionException.class, () -> copy(format, from, into, properties));
        assertTrue(e.getCause().toString().contains(message), e.getCause().toString());
    }

    private static List<String> sortedLines(Path file) throws Exception {
        List<String> lines = Files.readAllLines(file);
        // A null comparator sorts in natural String order.
        lines.sort(null);
        return lines;
    }
}
