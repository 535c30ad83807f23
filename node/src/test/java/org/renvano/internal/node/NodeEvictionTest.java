/*
 * Runs eviction in a started node. The default profile is a volatile region of maxSize 2000 with
 * RANDOM eviction at 50 %, so tables created without a profile live in it. The test fills a table
 * with 200 equal-sized rows and polls the row count until eviction brings it down. It then checks
 * that the region holds exactly as many rows as fit under the threshold. A check frequency of zero
 * must stop the start.
 */
package org.renvano.internal.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import org.apache.ignite3.configuration.ConfigurationValidationException;
import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.catalog.commands.ColumnParams;
import org.apache.ignite3.internal.catalog.commands.CreateTableCommand;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.row.RowAssembler;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.sql.ColumnType;
import org.junit.jupiter.api.Test;

/** Eviction in the running node: tables of the default storage profile are in its in-memory region. */
class NodeEvictionTest {
    @Test
    void tableInAnInMemoryRegionLosesRowsUntilTheRegionIsUnderItsThreshold() throws Exception {
        NodeMain node = start("eviction.checkFrequency = 20\n"
                + "storage.profiles.default { engine = volatile, maxSize = 2000, eviction { mode = RANDOM, threshold = \"50%\" } }");
        try {
            CatalogManager catalog = node.catalogManager();
            catalog.execute(List.of(new CreateTableCommand("PUBLIC", "T", List.of(
                    ColumnParams.builder().name("ID").type(ColumnType.INT32).build(),
                    ColumnParams.builder().name("NAME").type(ColumnType.STRING).build()), List.of("ID")))).join();
            TableViewInternal table = node.tableManager().cachedTable(catalog.catalog(catalog.latestCatalogVersion()).table("PUBLIC", "T").id());
            int rowBytes = 0;
            for (int i = 0; i < 200; i++) {
                // The name pads the number to five digits, so every row has the same length and
                // rowBytes holds for all of them.
                BinaryRow row = new RowAssembler(table.schemaView().lastKnownSchema(), -1).appendValue(i).appendValue(String.format("row%05d", i)).build();
                rowBytes = row.tupleSliceLength();
                table.upsert(row);
            }

            // Rows of one size: the region keeps the most of them that stay under 1000 bytes (50 % of 2000), and no fewer.
            long expected = 999 / rowBytes;
            // expected is the largest count whose bytes stay below 1000: with 20-byte rows, 999 /
            // 20 = 49 rows take 980 bytes, while 50 would reach 1000. The loop polls every 50 ms,
            // at most 200 times, until the count falls that far.
            for (int i = 0; i < 200 && rows(table) > expected; i++) {
                Thread.sleep(50);
            }
            // A further wait, so that eviction beyond the expected count would show in the
            // assertion.
            Thread.sleep(300);
            assertEquals(expected, rows(table));
        } finally {
            node.stop();
        }
    }

    @Test
    void zeroCheckFrequencyIsRefusedAtStart() {
        assertThrows(ConfigurationValidationException.class, () -> start("eviction.checkFrequency = 0"));
    }

    private static NodeMain start(String hocon) throws Exception {
        return NodeMain.start(TestNodes.config(hocon).toString(), String.valueOf(TestNodes.freePort()));
    }

    /**
     * Counts rows by scanning each partition's multi-version storage over the whole timestamp
     * range.
     */
    private static long rows(TableViewInternal table) {
        long rows = 0;
        for (int p = 0; p < table.internalTable().partitions(); p++) {
            rows += table.internalTable().storage().getMvPartition(p).scanInterval(HybridTimestamp.MIN_VALUE, HybridTimestamp.MAX_VALUE).size();
        }
        return rows;
    }
}
