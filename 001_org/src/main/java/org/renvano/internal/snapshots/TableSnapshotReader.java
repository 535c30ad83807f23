/*
 * Restores one table's partitions from snapshot files into local multi-version storage. For each
 * partition listed in the table meta with a non-zero row count, a pool task reads the partition
 * file tuple by tuple and wraps each tuple as a row of the current table version. It writes the
 * rows in batches capped by the configured byte length, each batch as committed writes at the
 * snapshot timestamp. A failure in any partition cancels the whole snapshot context.
 */
package org.renvano.internal.snapshots;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.BinaryRowImpl;
import org.apache.ignite3.internal.schema.configuration.StorageUpdateConfiguration;
import org.apache.ignite3.internal.storage.MvPartitionStorage;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.internal.table.InternalTable;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.meta.TableSnapshotMeta;

class TableSnapshotReader {
    private final SnapshotContext<RestoreSnapshotGlobalState> snapshotContext;
    private final InternalTable table;
    private final TableSnapshotMeta tableSnapshotMeta;
    private final CatalogTableDescriptor tableDescriptor;
    private final SnapshotsFileSystem.TableSnapshotPath tableSnapshotPath;
    private final ExecutorService threadPool;
    private final StorageUpdateConfiguration storageUpdateConfiguration;

    TableSnapshotReader(
            SnapshotContext<RestoreSnapshotGlobalState> snapshotContext,
            InternalTable table,
            TableSnapshotMeta tableSnapshotMeta,
            CatalogTableDescriptor tableDescriptor,
            ExecutorService threadPool,
            StorageUpdateConfiguration storageUpdateConfiguration
    ) {
        this.snapshotContext = snapshotContext;
        this.table = table;
        this.tableSnapshotMeta = tableSnapshotMeta;
        this.tableDescriptor = tableDescriptor;
        this.threadPool = threadPool;
        this.storageUpdateConfiguration = storageUpdateConfiguration;

        // The directory is resolved from the table name stored in the snapshot meta, because that
        // is the name the files were written under.
        this.tableSnapshotPath = snapshotContext.snapshotDir().tableSnapshotDir(tableSnapshotMeta.schema().tableDescriptor().name());
    }

    CompletableFuture<Void> restorePartitionSnapshots() {
        return snapshotContext.inBusyLockAsync(() -> {
            Map<Integer, Long> numEntriesByPartitionId = tableSnapshotMeta.numEntriesByPartitionId();

            // There is one slot per partition in the meta, including empty ones, so the array is
            // fully populated before allOf.
            CompletableFuture<?>[] partitionSnapshotFutures = new CompletableFuture[numEntriesByPartitionId.size()];

            int i = 0;
            for (Map.Entry<Integer, Long> e : numEntriesByPartitionId.entrySet()) {
                int partitionId = e.getKey();
                long rowsCount = e.getValue();

                // Zero-row partitions skip reading entirely, so their partition file is never
                // opened.
                partitionSnapshotFutures[i++] = rowsCount == 0
                        ? CompletableFutures.nullCompletedFuture()
                        : restorePartitionSnapshotAsync(partitionId, rowsCount);
            }

            return CompletableFuture.allOf(partitionSnapshotFutures)
                    .whenComplete((v, e) -> {
                        if (e != null) {
                            snapshotContext.cancel();
                        }
                    });
        });
    }

    private CompletableFuture<Void> restorePartitionSnapshotAsync(int partitionId, long rowsCount) {
        // The blocking file read runs on a pool thread inside the busy lock. Runnable cannot throw
        // checked exceptions, so IOException is rethrown as SnapshotException.
        return CompletableFuture.runAsync(() -> snapshotContext.inBusyLock(() -> {
            try {
                restorePartitionSnapshot(partitionId, rowsCount);
            } catch (IOException ex) {
                throw new SnapshotException("Error when restoring partition " + partitionId, ex);
            }
        }), threadPool);
    }

    private void restorePartitionSnapshot(int partitionId, long rowsCount) throws IOException {
        MvPartitionStorage partitionStorage = table.storage().getMvPartition(partitionId);
        assert partitionStorage != null;

        Path partitionSnapshot = tableSnapshotPath.partitionFile(partitionId);

        // The column count and table version come from the current descriptor, and the expected
        // row count comes from the meta.
        int numColumns = tableDescriptor.columns().size();
        int tableVersion = tableDescriptor.tableVersion();
        int maxBatchLength = storageUpdateConfiguration.batchByteLength().value();

        try (BinaryTupleFileReader tupleReader = new BinaryTupleFileReader(partitionSnapshot, numColumns, rowsCount)) {
            List<BinaryRow> rows = new ArrayList<>();

            int batchLength = 0;

            for (ByteBuffer tupleBytes : tupleReader) {
                int tupleLength = tupleBytes.remaining();

                // The batch is flushed before adding a tuple that would push it past the limit,
                // unless the batch is empty, so an oversized tuple still forms a batch of one.
                // With a limit of 100 and tuples of 40, 50 and 30 bytes, 40 and 50 make 90; 90 +
                // 30 exceeds 100, so [40, 50] is saved and 30 starts a new batch.
                if (batchLength + tupleLength > maxBatchLength && !rows.isEmpty()) {
                    saveRows(partitionStorage, partitionId, rows);

                    rows.clear();
                    batchLength = 0;
                }

                batchLength += tupleLength;

                rows.add(new BinaryRowImpl(tableVersion, tupleBytes));
            }

            // This flushes the last partial batch, which the loop never reaches when the limit is
            // not exceeded.
            if (!rows.isEmpty()) {
                saveRows(partitionStorage, partitionId, rows);
            }
        }
    }

    private void saveRows(MvPartitionStorage partitionStorage, int partitionId, List<BinaryRow> rows) {
        HybridTimestamp timestamp = snapshotContext.snapshotState().timestamp();

        // Each batch is written inside one runConsistently call, so the batch size bounds how much
        // is written per storage operation.
        partitionStorage.runConsistently(locker -> {
            for (BinaryRow row : rows) {
                // Every restored row gets a fresh random row id in this partition, and row ids
                // from the original storage are not carried over.
                RowId rowId = new RowId(partitionId, UUID.randomUUID());

                // The row id is locked before the write, within the consistent section.
                locker.lock(rowId);

                // Rows are committed at the snapshot timestamp, so reads at or after that
                // timestamp see the restored data.
                partitionStorage.addWriteCommitted(rowId, row, timestamp);
            }

            return null;
        });
    }
}
