/*
 * Runs one node for the whole class in a temporary work directory, creates table T with ten rows,
 * and drives the snapshot REST endpoints: create, operations, restore and delete. Operations run
 * in the background. Each request answers an operation id, and awaitFinished polls the operations
 * endpoint until the status is COMPLETED or FAILED. Contents are checked by reading the written
 * partition files back, or by scanning live storage. Tables and rows are changed directly through
 * the node's catalog and table managers. Tests share the node and T, so those that change rows
 * mostly use tables of their own. The short sleeps after writes put later snapshot times in later
 * milliseconds.
 */
package org.renvano.internal.snapshots;

import static org.apache.ignite3.internal.hlc.HybridTimestamp.hybridTimestamp;
import static org.apache.ignite3.internal.util.ByteUtils.longToBytes;
import static org.apache.ignite3.internal.util.ByteUtils.toBytes;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.coordinatorTermKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotGlobalStateKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.deleteSnapshotGlobalStateKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.restoreSnapshotGlobalStateKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.restoreSnapshotLockKey;
import static org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus.PREPARED;
import static org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus.STARTED;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.typesafe.config.ConfigFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.catalog.commands.ColumnParams;
import org.apache.ignite3.internal.catalog.commands.CreateTableCommand;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.metastorage.impl.MetaStorageManagerImpl;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.apache.ignite3.internal.schema.BinaryTuple;
import org.apache.ignite3.internal.schema.row.RowAssembler;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.sql.ColumnType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.internal.license.event.LicenseUpdateEventParameters;
import org.renvano.internal.node.NodeMain;
import org.renvano.internal.node.TestNodes;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.meta.TableSnapshotMeta;

/** Snapshots over the node's REST API, behind the licence check: the test hands the checker a licence with SNAPSHOTS. */
class SnapshotsNodeTest {
    private static final ObjectMapper JSON = new ObjectMapper();

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * JUnit fills this static directory once for the class, so every test shares the node's work
     * directory and its snapshots folder.
     */
    @TempDir
    static Path workDir;

    /**
     * Shared by every test and stopped in stopNode. A test that needs an unlicensed node starts
     * its own.
     */
    private static NodeMain node;

    /**
     * The base URL ends in a slash, so endpoint names such as create or operations/{id} are
     * appended directly.
     */
    private static String url;

    /**
     * After startNode this is table T with ids 0 to 9, named a0 to a9.
     */
    private static TableViewInternal table;

    @BeforeAll
    static void startNode() throws Exception {
        int port = TestNodes.freePort();
        url = "http://localhost:" + port + "/management/v1/snapshot/";
        node = start(workDir, port);
        // Without this notification every snapshot endpoint is refused, as the unlicensed test
        // shows.
        node.licenseFeatureChecker().notify(LicenseUpdateEventParameters.applied(ConfigFactory.parseString("features = [SNAPSHOTS]")));
        table = createTable("T");
        insert(table, 0, 10, "a");
    }

    @AfterAll
    static void stopNode() {
        node.stop();
    }

    @Test
    void fullAndIncrementalSnapshotsSaveTheirRangesOfRows() throws Exception {
        createTable("T2");
        createTable("T3");
        // A base over three tables: its table set must be guarded by the bytes that were read.
        long full = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"T\", \"T2\", \"T3\"]}");
        assertEquals("COMPLETED", awaitFinished(full).get("status").asText());
        // The full snapshot holds every row written so far: ids 0 to 9.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), savedIds(full));

        // Adds ids 10 to 12 and rewrites id 0 as c0, so an incremental snapshot of T must hold 0,
        // 10, 11 and 12 and none of the unchanged rows.
        insert(table, 10, 13, "b");
        insert(table, 0, 1, "c");
        long incremental = create("{\"snapshotType\": \"INCREMENTAL\", \"tableNames\": [\"T\"]}");
        assertEquals("COMPLETED", awaitFinished(incremental).get("status").asText());
        assertEquals(List.of(0, 10, 11, 12), savedIds(incremental));

        // The newest completed snapshot of the tables is the base; nothing changed since.
        long next = create("{\"snapshotType\": \"INCREMENTAL\", \"tableNames\": [\"T\"]}");
        assertEquals("COMPLETED", awaitFinished(next).get("status").asText());
        assertEquals(List.of(), savedIds(next));

        Map<Long, JsonNode> operations = new HashMap<>();
        // Indexes every operation row by operationId. baseSnapshotId links each incremental
        // snapshot to the one it was computed from, forming the chain full, incremental, next.
        send(HttpRequest.newBuilder(URI.create(url + "operations")), 200).forEach(op -> operations.put(op.get("operationId").asLong(), op));
        assertEquals("COMPLETED", operations.get(full).get("status").asText());
        assertEquals(full, operations.get(incremental).get("baseSnapshotId").asLong());
        assertEquals(incremental, operations.get(next).get("baseSnapshotId").asLong());
        assertEquals("CREATE", operations.get(next).get("operation").asText());
    }

    @Test
    void operationIsFoundByIdAndAnUnknownIdIsRefused() throws Exception {
        long id = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"T\"]}");
        awaitFinished(id);

        JsonNode rows = send(HttpRequest.newBuilder(URI.create(url + "operations/" + id + "?allNodes=true")), 200);
        // Once the operation is over, the nodes' rows are gone and its global row answers.
        assertEquals(1, rows.size());
        assertEquals("COMPLETED", rows.get(0).get("status").asText());
        assertEquals("T", rows.get(0).get("tableNames").get(0).asText());

        // Real ids are derived from hybrid timestamps, as the failure test shows, so 42 matches no
        // operation.
        assertRefused(HttpRequest.newBuilder(URI.create(url + "operations/42")), "Operation with ID 42 not found");
    }

    @Test
    void unknownTablesAndIncrementalWithoutBaseAreRefused() throws Exception {
        // Both unknown names are reported, sorted, and the existing T is not listed.
        assertRefused(post("{\"snapshotType\": \"FULL\", \"tableNames\": [\"NOPE2\", \"T\", \"NOPE1\"]}"),
                "Tables with names [NOPE1, NOPE2] do not exist.");

        createTable("FRESH");
        // FRESH has never been snapshotted, so an incremental snapshot has nothing to build on.
        assertRefused(post("{\"snapshotType\": \"INCREMENTAL\", \"tableNames\": [\"FRESH\"]}"),
                "No base snapshot found for the tables: [FRESH]");

        // Tables whose newest snapshots differ have no common base.
        awaitFinished(create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"FRESH\"]}"));
        assertRefused(post("{\"snapshotType\": \"INCREMENTAL\", \"tableNames\": [\"FRESH\", \"T\"]}"), "No base snapshot found");
    }

    @Test
    void failureOnANodeFailsTheOperationAndRemovesItsFiles() throws Exception {
        // A snapshot's id is HybridTimestamp.physicalToLong of its start time. Creating the
        // directory that this id will name beforehand makes the node's own write fail.
        long at = System.currentTimeMillis();
        Path dir = Files.createDirectories(workDir.resolve("snapshots/snapshot-" + HybridTimestamp.physicalToLong(at)));

        // startTimeEpochMilli fixes the start time, so the id and the directory name are known in
        // advance.
        long id = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"T\"], \"startTimeEpochMilli\": " + at + "}");
        assertEquals(HybridTimestamp.physicalToLong(at), id);

        JsonNode operation = awaitFinished(id);
        assertEquals("FAILED", operation.get("status").asText());
        assertTrue(operation.get("description").asText().contains("FileAlreadyExistsException"), operation.toString());
        // The files may be removed after the operation is marked FAILED, so the test waits up to
        // 100 × 50 ms, which is 5 s, for the directory to vanish.
        for (int i = 0; i < 100 && Files.exists(dir); i++) {
            Thread.sleep(50);
        }
        assertFalse(Files.exists(dir));
    }

    @Test
    void everySnapshotCallIsRefusedWithoutTheLicenceFeature(@TempDir Path otherWorkDir) throws Exception {
        int port = TestNodes.freePort();
        // A separate node on its own port and work directory, which never gets the licence
        // notification.
        NodeMain unlicensed = start(otherWorkDir, port);
        try {
            String base = "http://localhost:" + port + "/management/v1/snapshot/";
            for (HttpRequest.Builder request : List.of(
                    HttpRequest.newBuilder(URI.create(base + "create")).POST(body("{\"snapshotType\": \"FULL\"}")),
                    HttpRequest.newBuilder(URI.create(base + "operations")),
                    HttpRequest.newBuilder(URI.create(base + "operations/1")),
                    HttpRequest.newBuilder(URI.create(base + "restore")).POST(body("{\"snapshotId\": 1}")),
                    HttpRequest.newBuilder(URI.create(base + "delete")).POST(body("{\"snapshotId\": 1}")))) {
                // Every endpoint, reads included, answers 500 with the same licence message.
                assertRefused(request, "SNAPSHOTS is not allowed by the license");
            }
        } finally {
            unlicensed.stop();
        }
    }

    @Test
    void restoreBringsBackTheSnapshotRowsOfAllOrSomeOfItsTables() throws Exception {
        // R gets ids 0 to 9 and then loses 8 and 9, so its snapshot holds 8 rows. S holds ids 0
        // and 1.
        insert(createTable("R"), 0, 10, "a");
        delete("R", 8, 10);
        insert(createTable("S"), 0, 2, "s");
        long id = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"R\", \"S\"]}");
        awaitFinished(id);
        Map<Integer, String> savedR = rows("R");
        Map<Integer, String> savedS = rows("S");
        assertEquals(8, savedR.size());

        // After the snapshot, ids 0 to 2 are rewritten, 5 and 6 are deleted and 20 is added in R,
        // and 5 is added in S. The restore must undo all of this.
        insert(table("R"), 0, 3, "changed");
        delete("R", 5, 7);
        insert(table("R"), 20, 21, "new");
        insert(table("S"), 5, 6, "new");
        // An empty table list restores every table in the snapshot.
        long restore = restore(id, "[]");
        JsonNode operation = awaitFinished(restore);
        assertEquals("COMPLETED", operation.get("status").asText(), operation.toString());
        assertEquals(id, operation.get("targetSnapshotId").asLong());
        assertEquals(savedR, rows("R"));
        assertEquals(savedS, rows("S"));
        // No table named after the restore id and R, such as {restore}_R, may be left in the
        // catalog.
        assertNull(catalog().table("PUBLIC", restore + "_R"));

        insert(table("R"), 0, 1, "again");
        insert(table("S"), 0, 1, "again");
        // Restoring only S resets S, while R keeps its new row 0, again0.
        awaitFinished(restore(id, "[\"S\"]"));
        assertEquals(savedS, rows("S"));
        assertEquals("again0", rows("R").get(0));
    }

    @Test
    void restoreOfAnUnknownOrUnfinishedSnapshotOrOfATableNotInItIsRefused() throws Exception {
        assertRefused(restoreRequest(42, "[]"), "Snapshot with ID 42 does not exist.");
        long id = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"T\"]}");
        awaitFinished(id);
        // Only the missing name is reported, because T is in the snapshot.
        assertRefused(restoreRequest(id, "[\"T\", \"NOPE\"]"), "Some tables are missing from the target snapshot: [NOPE]");

        // A node that joins is expected by the next snapshot, which stays unfinished until the node leaves.
        LogicalNode other = join();
        long unfinished = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"T\"]}");
        // The snapshot cannot complete while node2 is expected, so it is not yet a valid restore
        // target.
        assertRefused(restoreRequest(unfinished, "[]"), "Snapshot with ID " + unfinished + " is not in COMPLETED state.");
        node.logicalTopology().removeNode(other);
        JsonNode operation = awaitFinished(unfinished);
        assertEquals("FAILED", operation.get("status").asText());
        assertTrue(operation.get("description").asText().contains("Node node2 has left the topology"), operation.toString());
    }

    @Test
    void aRunningRestoreLocksItsTablesAndItsFailureLeavesThemAsTheyWere() throws Exception {
        // The snapshot holds l0 to l2. before then captures the changed row 0, which is the state
        // a failed restore must leave behind.
        insert(createTable("L"), 0, 3, "l");
        long id = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"L\"]}");
        awaitFinished(id);
        insert(table("L"), 0, 1, "changed");
        Map<Integer, String> before = rows("L");

        LogicalNode other = join();
        // With node2 in the topology the restore reaches STARTED but cannot finish, which keeps it
        // running for the lock checks below.
        long restore = restore(id, "[]");
        await(restore + "", "STARTED");
        // Writes to a table under restore are refused while the restore runs.
        assertThrows(IgniteInternalException.class, () -> insert(table("L"), 5, 6, "x"));
        // Only one restore may run at a time, and a snapshot that is being restored cannot be
        // deleted.
        assertRefused(restoreRequest(id, "[]"), "another restoration operation " + restore + " is in progress");
        assertRefused(deleteRequest(id), "Restoration for snapshot with ID " + id + " is in progress.");

        node.logicalTopology().removeNode(other);
        JsonNode operation = awaitFinished(restore);
        assertEquals("FAILED", operation.get("status").asText());
        assertTrue(operation.get("description").asText().contains("Node node2 has left the topology"), operation.toString());
        // After the failure the rows equal before, no working table remains, and writes succeed
        // again.
        assertEquals(before, rows("L"));
        assertNull(catalog().table("PUBLIC", restore + "_L"));
        insert(table("L"), 5, 6, "x");
    }

    @Test
    void deleteRemovesASnapshotOnceNoIncrementalOneDependsOnIt() throws Exception {
        // full holds ids 0 to 2. The incremental snapshot adds id 3 and uses full as its base.
        insert(createTable("D"), 0, 3, "d");
        long full = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"D\"]}");
        awaitFinished(full);
        insert(table("D"), 3, 4, "d");
        long incremental = create("{\"snapshotType\": \"INCREMENTAL\", \"tableNames\": [\"D\"]}");
        awaitFinished(incremental);

        // full cannot be removed while the incremental snapshot depends on it, which is why the
        // loop drops incremental first.
        assertRefused(deleteRequest(full), "It has dependent Snapshots: [" + incremental + "]");
        assertRefused(deleteRequest(42), "Snapshot with ID 42 does not exist.");
        for (long id : new long[] {incremental, full}) {
            // The delete endpoint answers the id of its DELETE operation, which is then awaited
            // like any other operation.
            JsonNode operation = awaitFinished(send(deleteRequest(id), 200).asLong());
            assertEquals("COMPLETED", operation.get("status").asText(), operation.toString());
            assertEquals("DELETE", operation.get("operation").asText());
            assertEquals(id, operation.get("targetSnapshotId").asLong());
            assertFalse(Files.exists(workDir.resolve("snapshots/snapshot-" + id)));
        }
    }

    @Test
    void aNewTermFinishesTheOperationsThatAnOldCoordinatorLeftUnfinished() throws Exception {
        insert(createTable("F"), 0, 4, "f");
        long restored = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"F\"]}");
        awaitFinished(restored);
        long deleted = create("{\"snapshotType\": \"FULL\", \"tableNames\": [\"F\"]}");
        awaitFinished(deleted);
        // saved holds f0 to f3. The rows are then changed, so a finished restore of restored shows
        // up in rows.
        Map<Integer, String> saved = rows("F");
        insert(table("F"), 0, 2, "changed");

        // What a coordinator of term 1 leaves when it stops right after the first write of each operation.
        long create = HybridTimestamp.physicalToLong(System.currentTimeMillis());
        long restore = create + 1;
        long delete = create + 2;
        // This node is the only one expected, so it alone must do each node's part.
        Set<String> nodes = Set.of(NodeMain.NODE_NAME);
        MetaStorageManagerImpl metaStorage = node.metaStorageManager();
        // Writes in one putAll a STARTED create over F, a PREPARED restore of restored that holds
        // the restore lock, a STARTED delete of deleted, and term 1 as the coordinator term of
        // each.
        metaStorage.putAll(Map.of(
                createSnapshotGlobalStateKey(create), toBytes(new CreateSnapshotGlobalState(STARTED, nodes, Set.of(table("F").tableId()),
                        Set.of("F"), HybridTimestamp.MIN_VALUE, hybridTimestamp(create), "", null, Set.of())),
                restoreSnapshotGlobalStateKey(restore), toBytes(new RestoreSnapshotGlobalState(PREPARED, nodes, Set.of("F"), restored,
                        hybridTimestamp(restore), "")),
                restoreSnapshotLockKey(), longToBytes(restore),
                deleteSnapshotGlobalStateKey(delete), toBytes(new DeleteSnapshotGlobalState(STARTED, nodes, deleted,
                        hybridTimestamp(delete), "", null)),
                coordinatorTermKey(create), longToBytes(1),
                coordinatorTermKey(restore), longToBytes(1),
                coordinatorTermKey(delete), longToBytes(1))).join();
        metaStorage.remove(createSnapshotGlobalStateKey(deleted)).join();

        // The node does its part of the create and the delete; nobody finishes them until a new term.
        await(create + "?allNodes=true", "COMPLETED");
        await(delete + "?allNodes=true", "COMPLETED");
        await(create + "", "STARTED");

        // Electing a leader starts a new term, and the test expects that term's coordinator to
        // complete all three left-over operations.
        metaStorage.electLeader().join();
        for (long id : new long[] {create, restore, delete}) {
            assertEquals("COMPLETED", awaitFinished(id).get("status").asText());
        }
        // The finished restore brought back saved, and the finished delete removed its snapshot's
        // files.
        assertEquals(saved, rows("F"));
        assertFalse(Files.exists(workDir.resolve("snapshots/snapshot-" + deleted)));
    }


    /** Starts a node with an empty configuration file and the work directory. */
    private static NodeMain start(Path dir, int port) throws Exception {
        // Each node gets an empty node.conf inside its work directory. The three-argument start
        // also passes that directory.
        Path config = Files.writeString(dir.resolve("node.conf"), "");
        return NodeMain.start(config.toString(), String.valueOf(port), dir.toString());
    }

    private static TableViewInternal createTable(String name) throws InterruptedException {
        CatalogManager catalog = node.catalogManager();
        // Two columns, an INT32 ID as primary key and a nullable STRING NAME: the layout every
        // helper here reads and writes.
        catalog.execute(List.of(new CreateTableCommand("PUBLIC", name, List.of(
                ColumnParams.builder().name("ID").type(ColumnType.INT32).build(),
                ColumnParams.builder().name("NAME").type(ColumnType.STRING).nullable(true).build()), List.of("ID")))).join();
        // Snapshot times have millisecond precision: later requests must come in a later millisecond.
        Thread.sleep(2);
        return table(name);
    }

    private static void insert(TableViewInternal t, int from, int to, String name) throws InterruptedException {
        for (int i = from; i < to; i++) {
            // Values go in column order: the id, then the name followed by the id, so "a" and 3
            // give a3. upsert overwrites an id that already exists.
            t.upsert(new RowAssembler(t.schemaView().lastKnownSchema(), -1).appendValue(i).appendValue(name + i).build());
        }
        // Keeps the next request in a later millisecond than these writes.
        Thread.sleep(2);
    }

    /** IDs of the rows in the snapshot's files of table T, read back with their checksums; at least two partitions hold rows. */
    private static List<Integer> savedIds(long snapshotId) throws Exception {
        // Reads the snapshot's meta to find T and its row count per partition. Each partition's
        // .part file is then opened with two columns and that count.
        TableSnapshotMeta meta = new SnapshotMetaSerializer(new SnapshotsFileSystem(workDir.resolve("snapshots")))
                .readSnapshotMeta(snapshotId).tableSnapshotMetas().stream()
                .filter(m -> m.schema().tableDescriptor().name().equals("T")).findFirst().orElseThrow();
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, Long> partition : meta.numEntriesByPartitionId().entrySet()) {
            Path file = workDir.resolve("snapshots/snapshot-" + snapshotId + "/T/" + partition.getKey() + ".part");
            try (BinaryTupleFileReader reader = new BinaryTupleFileReader(file, 2, partition.getValue())) {
                for (ByteBuffer tuple : reader) {
                    // Column 0 of each two-column tuple is the INT32 id.
                    ids.add((Integer) new BinaryTuple(2, tuple).value(0, ColumnType.INT32));
                }
            }
        }
        // Fewer than two rows need not span partitions, so the check applies only from two rows
        // up.
        assertTrue(ids.size() < 2 || meta.numEntriesByPartitionId().values().stream().filter(n -> n > 0).count() > 1);
        // A null comparator sorts in natural order, so the ids come back ascending whatever the
        // partition order.
        ids.sort(null);
        return ids;
    }

    private static Catalog catalog() {
        // Always reads the latest catalog version, so tables created during a test are found.
        return node.catalogManager().catalog(node.catalogManager().latestCatalogVersion());
    }

    private static TableViewInternal table(String name) {
        // Looks up the table id by name under the PUBLIC schema, then takes the node's cached
        // table view for that id.
        return node.tableManager().cachedTable(catalog().table("PUBLIC", name).id());
    }

    private static void delete(String name, int from, int to) throws InterruptedException {
        TableViewInternal t = table(name);
        for (int i = from; i < to; i++) {
            // The delete row still fills both columns, with null in the nullable NAME.
            t.delete(new RowAssembler(t.schemaView().lastKnownSchema(), -1).appendValue(i).appendValue(null).build());
        }
        Thread.sleep(2);
    }

    /** The table's rows as of now: name by id. */
    private static Map<Integer, String> rows(String name) {
        TableViewInternal t = table(name);
        Map<Integer, String> rows = new TreeMap<>();
        // Scans every partition's multi-version storage from the minimum to the maximum timestamp.
        // Each id's value is put into a TreeMap, which keeps the rows sorted by id.
        for (int p = 0; p < t.internalTable().partitions(); p++) {
            for (BinaryRowAndRowId row : t.internalTable().storage().getMvPartition(p)
                    .scanInterval(HybridTimestamp.MIN_VALUE, HybridTimestamp.MAX_VALUE)) {
                BinaryTuple tuple = new BinaryTuple(2, row.binaryRow().tupleSlice());
                rows.put((Integer) tuple.value(0, ColumnType.INT32), (String) tuple.value(1, ColumnType.STRING));
            }
        }
        return rows;
    }

    /** A second node joins the logical topology; it never answers, so operations that expect it wait until it leaves. */
    private static LogicalNode join() {
        // node2 has no process behind it, only an entry in the logical topology.
        LogicalNode other = new LogicalNode(new ClusterNodeImpl("id2", "node2"), Map.of());
        node.logicalTopology().putNode(other);
        return other;
    }

    private static HttpRequest.Builder restoreRequest(long id, String tableNames) {
        return HttpRequest.newBuilder(URI.create(url + "restore"))
                .POST(body("{\"snapshotId\": " + id + ", \"tableNames\": " + tableNames + "}"));
    }

    private static long restore(long id, String tableNames) throws Exception {
        return send(restoreRequest(id, tableNames), 200).asLong();
    }

    private static HttpRequest.Builder deleteRequest(long id) {
        return HttpRequest.newBuilder(URI.create(url + "delete")).POST(body("{\"snapshotId\": " + id + "}"));
    }

    private static HttpRequest.Builder post(String json) {
        return HttpRequest.newBuilder(URI.create(url + "create")).POST(body(json));
    }

    private static HttpRequest.BodyPublisher body(String json) {
        return HttpRequest.BodyPublishers.ofString(json);
    }

    private static long create(String json) throws Exception {
        return send(post(json), 200).asLong();
    }

    private static JsonNode send(HttpRequest.Builder request, int expectedStatus) throws Exception {
        HttpResponse<String> response = HTTP.send(request.header("Content-Type", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        // The response body is the assertion message, so a failure shows the server's own error.
        assertEquals(expectedStatus, response.statusCode(), response.body());
        return JSON.readTree(response.body());
    }

    private static void assertRefused(HttpRequest.Builder request, String message) throws Exception {
        // Refusals are expected as HTTP 500, with the message anywhere in the JSON body.
        String body = send(request, 500).toString();
        assertTrue(body.contains(message), body);
    }

    /** Waits until the operation is COMPLETED or FAILED and answers its row. */
    private static JsonNode awaitFinished(long id) throws Exception {
        return await(id + "", "COMPLETED", "FAILED");
    }

    /** Waits until the first row of "operations/{id}[?allNodes=true]" has one of the statuses and answers it. */
    private static JsonNode await(String id, String... statuses) throws Exception {
        // Polls up to 200 times at 50 ms intervals, about 10 s, before failing.
        for (int i = 0; i < 200; i++) {
            // id is appended as text, so it may carry a query such as ?allNodes=true.
            JsonNode operation = send(HttpRequest.newBuilder(URI.create(url + "operations/" + id)), 200).get(0);
            if (List.of(statuses).contains(operation.get("status").asText())) {
                return operation;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Operation " + id + " did not reach " + List.of(statuses));
    }
}
