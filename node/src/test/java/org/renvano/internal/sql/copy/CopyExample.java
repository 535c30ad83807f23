/*
 * Runs the node's COPY handler from plain Java, building each CopyCommand as the SQL engine would
 * and printing what was copied. main owns one temporary directory, one node and one in-memory S3
 * server. Every step goes through run, which blocks on the handler's future, so an export is
 * complete before the step that reads it back begins. Data goes from a CSV file into PERSON, from
 * PERSON out to CSV, from rows filtered in Java to CSV, from PERSON to an S3 object and back into
 * PERSON_COPY, and then through Parquet and Iceberg into new tables. createTable, rows, startS3
 * and s3Properties are also used by CopyNodeTest.
 */
package org.renvano.internal.sql.copy;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import org.apache.ignite3.internal.catalog.commands.ColumnParams;
import org.apache.ignite3.internal.catalog.commands.CreateTableCommand;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.schema.SchemaDescriptor;
import org.apache.ignite3.internal.schema.row.Row;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyCommand;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocation;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationSelect;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationTable;
import org.apache.ignite3.internal.sql.engine.sql.copy.SqlCopyFormat;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.sql.ColumnType;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.renvano.internal.node.NodeMain;
import org.renvano.internal.node.TestNodes;

/**
 * Does the SQL engine's part of COPY, once: starts a node, creates a table through the catalog, builds the commands of
 * COPY statements as the engine parses them, hands them to the COPY handler that the node loaded, and prints the counts,
 * the files and the tables. The s3:// jobs use an S3-compatible server in this process, in memory, on the loopback port
 * of the system property {@code s3.port} (default: a free one).
 */
public final class CopyExample {
    /** Properties that point S3 paths at the server of {@link #startS3}. */
    static Map<String, String> s3Properties(S3Proxy s3) {
        return Map.of("s3.endpoint", "http://127.0.0.1:" + s3.getPort(), "s3.region", "us-east-1",
                "s3.access-key-id", "copy", "s3.secret-access-key", "copy-secret", "s3.path-style-access", "true");
    }

    public static void main(String[] args) throws Exception {
        // Holds the node's config file, its work directory and every file the steps write and
        // read.
        Path dir = Files.createTempDirectory("copy-example");
        // A property of 0, the default, lets the server pick a free port.
        S3Proxy s3 = startS3(Integer.getInteger("s3.port", 0), "bucket");
        // The node gets an empty node.conf in dir, a free port as text, and dir itself.
        NodeMain node = NodeMain.start(Files.writeString(dir.resolve("node.conf"), "").toString(),
                String.valueOf(TestNodes.freePort()), dir.toString());
        try {
            createTable(node, "PERSON", "ID", ColumnType.INT32, "NAME", ColumnType.STRING, "SCORE", ColumnType.DOUBLE);
            createTable(node, "PERSON_COPY", "ID", ColumnType.INT32, "NAME", ColumnType.STRING, "SCORE", ColumnType.DOUBLE);
            // The first line is a header, so the step below sets header to true; Bob's score is
            // written as 4 without a decimal point, in a DOUBLE column.
            Path people = Files.writeString(dir.resolve("people.csv"), "id,name,score\n1,Ann,7.5\n2,Bob,4\n3,Cid,9.25\n");

            run(node, "COPY FROM '" + people + "' INTO PERSON", new CopyLocationPath(people.toString()), table("PERSON"),
                    SqlCopyFormat.CSV, Map.of("header", "true"));
            System.out.println("PERSON: " + rows(node, "PERSON"));

            Path out = dir.resolve("person.csv");
            run(node, "COPY FROM PERSON INTO '" + out + "'", table("PERSON"), new CopyLocationPath(out.toString()),
                    SqlCopyFormat.CSV, Map.of("header", "true"));
            System.out.print(Files.readString(out));

            // The engine runs the query; the handler gets its columns and rows.
            Path selected = dir.resolve("selected.csv");
            // Computes in Java the rows the SELECT would give: from the sorted PERSON rows, those
            // whose SCORE (index 2) is above 5, cut down to NAME and SCORE. With the file above
            // that gives [Ann, 7.5] and [Cid, 9.25]; Bob's 4.0 is dropped.
            List<List<?>> result = rows(node, "PERSON").stream().filter(r -> (Double) r.get(2) > 5)
                    .map(r -> List.of(r.get(1), r.get(2))).collect(Collectors.toList());
            // The two declared columns must line up with the two values of each result row; the
            // delimiter is ';' and no header property is set, so the file holds data lines only.
            run(node, "COPY FROM (SELECT NAME, SCORE FROM PERSON WHERE SCORE > 5) INTO '" + selected + "'",
                    new CopyLocationSelect(List.of(new Column("NAME", ColumnType.STRING, true),
                            new Column("SCORE", ColumnType.DOUBLE, true)), result.iterator()),
                    new CopyLocationPath(selected.toString()), SqlCopyFormat.CSV, Map.of("delimiter", ";"));
            System.out.print(Files.readString(selected));

            // The same properties serve both directions and carry no header setting, so the object
            // is written and read without a header line and the two steps agree.
            Map<String, String> props = s3Properties(s3);
            CopyLocationPath object = new CopyLocationPath("s3://bucket/person.csv");
            run(node, "COPY FROM PERSON INTO '" + object.path() + "'", table("PERSON"), object, SqlCopyFormat.CSV, props);
            // Reads the object written by the step above, which has already finished because run
            // waits on the handler.
            run(node, "COPY FROM '" + object.path() + "' INTO PERSON_COPY", object, table("PERSON_COPY"), SqlCopyFormat.CSV, props);
            System.out.println("PERSON_COPY: " + rows(node, "PERSON_COPY"));

            // Each format round-trips PERSON through a local path into a new table named after the
            // format, with no properties.
            for (SqlCopyFormat format : List.of(SqlCopyFormat.PARQUET, SqlCopyFormat.ICEBERG)) {
                String copy = "PERSON_" + format;
                createTable(node, copy, "ID", ColumnType.INT32, "NAME", ColumnType.STRING, "SCORE", ColumnType.DOUBLE);
                CopyLocationPath file = new CopyLocationPath(dir.resolve("person-" + format.name().toLowerCase()).toString());
                run(node, "COPY FROM PERSON INTO '" + file.path() + "'", table("PERSON"), file, format, Map.of());
                run(node, "COPY FROM '" + file.path() + "' INTO " + copy, file, table(copy), format, Map.of());
                System.out.println(copy + ": " + rows(node, copy));
            }
        } finally {
            // Stopping both in finally means a failed step still releases the node and the
            // server's port.
            node.stop();
            s3.stop();
        }
        // The handler's pool keeps its idle threads for a minute.
        System.exit(0);
    }

    /**
     * An empty column list names no target columns, so the command covers every column of the
     * table in table order.
     */
    private static CopyLocationTable table(String name) {
        return new CopyLocationTable(name, List.of());
    }

    /** Prints the statement, with the format and properties of the command, and the count of rows it copied. */
    private static void run(NodeMain node, String statement, CopyLocation from, CopyLocation into, SqlCopyFormat format,
            Map<String, String> properties) throws Exception {
        // Blocks on the handler's future; the result is read as rows, and the first value of the
        // first row is the count of rows copied. A failed copy surfaces here as the exception
        // thrown by get.
        Object count = node.copyHandler().handle(node.tableManager(), new CopyCommand(from, into, format, properties))
                .get().next().get(0);
        // Properties print as 'key'='value' pairs sorted by text after WITH, so the line does not
        // depend on map order; Map.of("header", "true") gives " WITH 'header'='true'", and an
        // empty map adds nothing.
        System.out.println(statement + " FORMAT " + format + (properties.isEmpty() ? "" : properties.entrySet().stream()
                .map(e -> "'" + e.getKey() + "'='" + e.getValue() + "'").sorted().collect(Collectors.joining(", ", " WITH ", "")))
                + "\n  -> " + count + " rows");
    }

    /** Creates a table of the columns (name, type, name, type...) with the first as its primary key. */
    static void createTable(NodeMain node, String name, Object... columns) {
        // Columns come in name-type pairs, so an odd count fails at columns[i + 1] with an index
        // error. Only the first column (i = 0) is NOT NULL, being the key; for ("ID", INT32,
        // "NAME", STRING), ID is the key and NAME is nullable.
        List<ColumnParams> params = new ArrayList<>();
        for (int i = 0; i < columns.length; i += 2) {
            params.add(ColumnParams.builder().name((String) columns[i]).type((ColumnType) columns[i + 1]).nullable(i > 0).build());
        }
        // The table goes into schema PUBLIC, and join waits until the catalog has run the command
        // before the caller goes on.
        node.catalogManager().execute(List.of(new CreateTableCommand("PUBLIC", name, params, List.of((String) columns[0])))).join();
    }

    /** The rows of the table, sorted by their text. */
    static List<List<Object>> rows(NodeMain node, String name) {
        // Reads stored rows directly from each partition's storage rather than through SQL, across
        // the full timestamp range, and decodes each one with the latest known schema.
        TableViewInternal table = node.tableManager().table(name);
        SchemaDescriptor schema = table.schemaView().lastKnownSchema();
        List<List<Object>> rows = new ArrayList<>();
        for (int p = 0; p < table.internalTable().partitions(); p++) {
            for (BinaryRowAndRowId r : table.internalTable().storage().getMvPartition(p)
                    .scanInterval(HybridTimestamp.MIN_VALUE, HybridTimestamp.MAX_VALUE)) {
                Row row = table.schemaView().resolve(r.binaryRow(), schema);
                // Byte arrays become their Arrays.toString text, so two row lists compare equal by
                // content and print readably.
                rows.add(IntStream.range(0, schema.length()).mapToObj(row::value)
                        .map(v -> v instanceof byte[] ? Arrays.toString((byte[]) v) : v).collect(Collectors.toList()));
            }
        }
        // Sorting by text makes the order independent of partitions, but it is text order: a row
        // with ID 10 sorts before one with ID 2.
        rows.sort(Comparator.comparing(Object::toString));
        return rows;
    }

    /** Starts an S3-compatible server in memory on the loopback port (0: a free one), with the bucket. */
    static S3Proxy startS3(int port, String bucket) throws Exception {
        // The transient jclouds provider keeps blobs in memory, so objects are gone when the
        // process ends; the bucket is created before the server starts, in the default location
        // (null).
        BlobStore store = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        store.createContainerInLocation(null, bucket);
        // This key and secret are the ones s3Properties hands to COPY; the server accepts both AWS
        // signature version 2 and version 4.
        S3Proxy s3 = S3Proxy.builder().blobStore(store).endpoint(URI.create("http://127.0.0.1:" + port))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "copy", "copy-secret").build();
        s3.start();
        // Polls every 10 ms until the server reports STARTED, so callers get a server already in
        // that state.
        while (!s3.getState().equals("STARTED")) {
            Thread.sleep(10);
        }
        return s3;
    }

}
