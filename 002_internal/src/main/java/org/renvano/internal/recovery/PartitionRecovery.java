/*
 * Restores one table partition by copying rows from a data provider into local multi-version
 * storage and its indexes, then optionally flushing the storage and notifying a listener. start()
 * marks the start in the statistics accumulator, then streams rows on the given thread pool. Rows
 * are grouped into batches bounded by a byte budget, and each batch is written in one consistent
 * storage pass that also updates every index storage. cancel() sets a volatile flag that the copy
 * loop checks before each row. The flush-and-notify step still runs after a cancel, and statistics
 * are told the recovery finished whether the chain succeeds or fails.
 */
package org.renvano.internal.recovery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.replicator.TablePartitionId;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.BinaryRowImpl;
import org.apache.ignite3.internal.schema.BinaryRowUpgrader;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.MvPartitionStorage;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.internal.table.distributed.TableSchemaAwareIndexStorage;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.Cursor;
import org.renvano.internal.recovery.statistic.accumulator.RowsStatisticAccumulator;
import org.jetbrains.annotations.Nullable;

public class PartitionRecovery implements Recovery {

    /**
     * Schema version stamped on every row that saveRows rewrites through the upgrader.
     */
    public static final int TEMP_TABLE_SCHEMA_VERSION = 1;

    /**
     * Fixed 16-byte charge added to each row's size when filling a batch, so rows with no payload
     * still use up budget.
     */
    private static final int UUID_SIZE = 16;

    private final RowsStatisticAccumulator rowsStatisticAccumulator;

    private final StorageProvider storageProvider;

    private final TableDataProvider dataProvider;

    private final HybridTimestamp timestamp;

    private final int tableId;

    private final int partitionId;

    private final ExecutorService threadPool;

    /**
     * Byte budget per batch, compared against summed row sizes rather than a row count.
     */
    private final int batchSize;

    /**
     * When null, rows are stored exactly as the data provider returns them.
     */
    private final @Nullable BinaryRowUpgrader rowUpgrader;

    /**
     * Only when true does the partition get flushed and the restore listener get called.
     */
    private final boolean lastInChain;

    private final PartitionRestoreListener partitionRestoreListener;

    /**
     * Written by cancel() on any thread and read by the copy loop on a pool thread, so it must be
     * volatile for the loop to see the change.
     */
    private volatile boolean stopped = false;

    public PartitionRecovery(
            StorageProvider storageProvider,
            TableDataProvider dataProvider,
            @Nullable BinaryRowUpgrader rowUpgrader,
            TablePartitionId tablePartitionId,
            HybridTimestamp timestamp,
            ExecutorService threadPool,
            int batchSize,
            boolean lastInChain,
            PartitionRestoreListener partitionRestoreListener,
            RowsStatisticAccumulator rowsStatisticAccumulator
    ) {
        this.storageProvider = storageProvider;
        this.dataProvider = dataProvider;
        this.rowUpgrader = rowUpgrader;
        this.partitionId = tablePartitionId.partitionId();
        this.tableId = tablePartitionId.tableId();
        this.timestamp = timestamp;
        this.threadPool = threadPool;
        this.batchSize = batchSize;
        this.lastInChain = lastInChain;
        this.partitionRestoreListener = partitionRestoreListener;
        this.rowsStatisticAccumulator = rowsStatisticAccumulator;
    }

    @Override
    public CompletableFuture<Void> start() {
        return recoverPartitionAsync();
    }

    @Override
    public void cancel() {
        stopped = true;
    }

    public int partitionId() {
        return partitionId;
    }

    /**
     * The partition storage is looked up on the calling thread before the copy is scheduled.
     * whenComplete reports the finish on success and on failure, and it passes the original result
     * or exception through unchanged.
     */
    private CompletableFuture<Void> recoverPartitionAsync() {
        rowsStatisticAccumulator.recoveryStarted();
        MvPartitionStorage partitionStorage = storageProvider.partitionStorage(partitionId);

        return CompletableFuture.runAsync(() -> recoverPartition(partitionStorage), threadPool)
                .thenCompose(v -> onPartitionRestored(partitionStorage))
                .whenComplete((v, e) -> rowsStatisticAccumulator.recoveryFinished());
    }

    private void recoverPartition(MvPartitionStorage partitionStorage) {
        Collection<TableSchemaAwareIndexStorage> indexStorages = storageProvider.indexStorages(partitionId);

        ArrayList<BinaryRowAndRowId> rows = new ArrayList<>();
        int batchLength = 0;

        // try-with-resources closes the cursor on normal exit, on an exception, and on the early
        // return after a cancel.
        try (Cursor<BinaryRowAndRowId> cursor = dataProvider.partitionData(partitionId)) {
            for (BinaryRowAndRowId row : cursor) {
                if (stopped) {
                    return;
                }

                BinaryRow binaryRow = row.binaryRow();

                // A row with an 84-byte tuple slice costs 16 + 84 = 100, and a row whose binary
                // row is null costs 16.
                int tupleLen = UUID_SIZE + (binaryRow == null ? 0 : binaryRow.tupleSliceLength());

                // The flush check runs before the row is added. With batchSize 250 and rows of 100
                // each, the third row would bring the total to 300 > 250, so the first two are
                // saved and the third starts a new batch. The non-empty guard lets a single row
                // larger than the budget form a batch on its own.
                if (batchLength + tupleLen > batchSize && !rows.isEmpty()) {
                    int savedRows = saveRows(rows, partitionStorage, indexStorages);

                    rowsStatisticAccumulator.addRows(savedRows);

                    rows.clear();
                    batchLength = 0;
                }

                batchLength += tupleLen;
                rows.add(row);
            }

            // Writes the trailing partial batch. This is skipped after a cancel, because the loop
            // returns early.
            if (!rows.isEmpty()) {
                int savedRows = saveRows(rows, partitionStorage, indexStorages);

                rowsStatisticAccumulator.addRows(savedRows);
            }
        }
    }

    /**
     * Runs the whole batch inside runConsistently, so its rows are applied as one unit, and
     * returns the number of rows handled so the caller can add it to the statistics.
     */
    private int saveRows(
            List<BinaryRowAndRowId> rows,
            MvPartitionStorage partitionStorage,
            Collection<TableSchemaAwareIndexStorage> indexStorages
    ) {
        return partitionStorage.runConsistently(locker -> {
            for (BinaryRowAndRowId row : rows) {
                RowId rowId = row.rowId();

                // Locks each row id before it is written, within the same consistent pass.
                locker.lock(rowId);

                var binaryRow = row.binaryRow();

                // Only non-null rows are upgraded. A null row stays null and is passed as null to
                // addWriteCommitted.
                if (binaryRow != null && rowUpgrader != null) {
                    binaryRow = new BinaryRowImpl(TEMP_TABLE_SCHEMA_VERSION, rowUpgrader.upgradeByteBuffer(binaryRow));
                }

                // Every row in the recovery is committed at the single timestamp given to the
                // constructor.
                partitionStorage.addWriteCommitted(rowId, binaryRow, timestamp);

                // Indexes receive the upgraded row. Null rows are skipped, so they add no index
                // entries.
                if (binaryRow != null) {
                    for (TableSchemaAwareIndexStorage indexStorage : indexStorages) {
                        indexStorage.put(binaryRow, rowId);
                    }
                }
            }
            return rows.size();
        });
    }

    /**
     * Starts the listener callback on the thread pool only after the flush future completes. A
     * failed flush skips the listener and fails the returned future.
     */
    private CompletableFuture<Void> onPartitionRestored(MvPartitionStorage partitionStorage) {
        if (lastInChain) {
            return partitionStorage.flush().thenComposeAsync(
                    v -> partitionRestoreListener.onPartitionRestored(tableId, partitionId),
                    threadPool
            );
        } else {
            return CompletableFutures.nullCompletedFuture();
        }
    }
}
