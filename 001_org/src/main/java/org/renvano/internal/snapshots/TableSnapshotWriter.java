/*
 * Writes a node-local snapshot of one table by streaming each listed partition's rows for the
 * [fromTs, toTs] interval into a new file per partition. Each file holds the rows' tuple bytes,
 * converted to the target schema version when needed, followed by an 8-byte CRC32C of those bytes.
 * All partitions run at once; each is read in batches of 10,000 rows, merged with tombstones in
 * row ID order, and written on the thread pool under the snapshot context's busy lock. The result
 * is table metadata with rows written per partition, and any partition failure cancels the shared
 * snapshot context.
 */
package org.renvano.internal.snapshots;

import static java.nio.file.StandardOpenOption.CREATE_NEW;
import static java.nio.file.StandardOpenOption.WRITE;
import static java.util.concurrent.CompletableFuture.failedFuture;
import static java.util.concurrent.CompletableFuture.runAsync;
import static org.apache.ignite3.internal.storage.RowId.highestRowId;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;
import static org.apache.ignite3.internal.util.ExceptionUtils.unwrapCause;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.concurrent.Flow.Subscription;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

import org.apache.ignite3.internal.close.ManuallyCloseable;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.BinaryTuple;
import org.apache.ignite3.internal.schema.SchemaDescriptor;
import org.apache.ignite3.internal.schema.row.Row;
import org.apache.ignite3.internal.schema.row.RowAssembler;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.MvPartitionStorage;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.internal.storage.tombstones.Tombstone;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.internal.util.Cursor;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.apache.ignite3.network.ClusterNode;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.meta.TableSchemaView;
import org.renvano.internal.snapshots.meta.TableSnapshotMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Class that aggregates partition writers of the same table on a single node.
 */
class TableSnapshotWriter {
    private static final IgniteLogger LOG = Loggers.forClass(TableSnapshotWriter.class);
    /**
     * Byte order for the checksum trailer, taken from the binary tuple encoding so the trailer
     * uses the same order as the row bytes.
     */
    private static final ByteOrder BYTE_ORDER = BinaryTuple.ORDER;
    private final TableViewInternal table;
    private final int[] partitionList;
    private final ClusterNode thisNode;
    private final TableSchemaView schema;
    private final ExecutorService threadPool;
    /**
     * Inclusive bounds of the scanned interval, read once from the snapshot's global state so
     * every partition of this table uses the same interval.
     */
    private final HybridTimestamp fromTs;
    private final HybridTimestamp toTs;
    /**
     * Rows stored with any other schema version are converted to this schema before they are
     * written.
     */
    private final SchemaDescriptor targetSchema;
    private final SnapshotsFileSystem.TableSnapshotPath tableSnapshotPath;
    private final SnapshotContext<CreateSnapshotGlobalState> snapshotContext;

    /**
     * Only resolves the table's snapshot directory path here; the directory itself is created
     * later by createPartitionSnapshots, before any partition file is opened.
     */
    TableSnapshotWriter(
            SnapshotContext<CreateSnapshotGlobalState> snapshotContext,
            ClusterNode thisNode,
            TableViewInternal table,
            int[] partitionList,
            TableSchemaView schema,
            ExecutorService threadPool,
            int targetSchemaVersion
    ) {
        this.thisNode = thisNode;
        this.table = table;
        this.partitionList = partitionList;
        this.schema = schema;
        this.threadPool = threadPool;
        this.snapshotContext = snapshotContext;
        this.tableSnapshotPath = snapshotContext.snapshotDir().tableSnapshotDir(table.name());
        this.fromTs = snapshotContext.snapshotState().fromTs();
        this.toTs = snapshotContext.snapshotState().toTs();
        this.targetSchema = table.schemaView().schema(targetSchemaVersion);
    }

    /**
     * Must be called once per writer: a second call finds the directory and partition files
     * already present and fails on file creation.
     */
    CompletableFuture<TableSnapshotMeta> createPartitionSnapshots() {
        return snapshotContext.inBusyLockAsync(() -> {
            try {
                tableSnapshotPath.create();
            } catch (IOException e) {
                // If the directory cannot be created, no partition file is opened and the context
                // is not cancelled here.
                return CompletableFuture.failedFuture(e);
            }

            CompletableFuture<Long>[] partitionSnapshotFutures = new CompletableFuture[partitionList.length];

            for (int i = 0; i < partitionList.length; i++) {
                // Partition files are opened one after another in this loop. A duplicate partition
                // ID makes its second open fail because of CREATE_NEW, which fails the whole
                // table.
                partitionSnapshotFutures[i] = createPartitionSnapshot(partitionList[i]);
            }

            return CompletableFuture.allOf(partitionSnapshotFutures)
                    .thenApply(v -> {
                        Map<Integer, Long> numEntriesByPartitionId = IgniteUtils.newHashMap(partitionList.length);

                        for (int i = 0; i < partitionList.length; i++) {
                            // join cannot block here because allOf has already completed, so every
                            // partition future is done.
                            numEntriesByPartitionId.put(partitionList[i], partitionSnapshotFutures[i].join());
                        }

                        return new TableSnapshotMeta(schema, numEntriesByPartitionId);
                    })
                    .whenComplete((v, e) -> {
                        if (e != null) {
                            // A failure in any single partition cancels the shared snapshot
                            // context, not just this table's work.
                            snapshotContext.cancel();
                        }
                    });
        });
    }

    /**
     * Opens the partition file synchronously, so an open failure becomes a failed future instead
     * of an exception thrown to the loop.
     */
    private CompletableFuture<Long> createPartitionSnapshot(int partitionId) {
        try {
            PartitionSnapshotWriter partitionWriter = new PartitionSnapshotWriter(partitionId);

            return partitionWriter.createPartitionSnapshot()
                    .whenComplete((v, e) -> {
                        try {
                            // Runs after both success and failure, so the file is flushed and
                            // closed either way. A close error is only logged and does not change
                            // the returned result.
                            partitionWriter.close();
                        } catch (Exception ex) {
                            LOG.error("Unable to close PartitionWriter", ex);
                        }
                    });
        } catch (IOException e) {
            return failedFuture(e);
        }
    }

    /**
     * Owns one partition file and a running CRC32C over every row byte written to it. Rows are
     * appended with no separators, so the checksum must be updated in the same order as the
     * writes.
     */
    private class PartitionSnapshotWriter implements ManuallyCloseable {
        private final int partitionId;
        private final Checksum checksum = new CRC32C();
        private final FileChannel channel;

        PartitionSnapshotWriter(int partitionId) throws IOException {
            this.partitionId = partitionId;
            Path partitionSnapshotPath = tableSnapshotPath.partitionFile(partitionId);
            // CREATE_NEW fails when the file already exists, so an existing partition file is
            // never overwritten.
            this.channel = FileChannel.open(partitionSnapshotPath, WRITE, CREATE_NEW);
        }

        CompletableFuture<Long> createPartitionSnapshot() {
            try {
                // The checksum step is chained after saveRows and runs on the thread pool, so the
                // trailer lands after the last row.
                return saveRows()
                        .thenApplyAsync(rowsWritten -> {
                            // The checksum is written only after all rows have been written.
                            saveChecksum();
                            LOG.debug("Snapshot {} for partition {} created successfully. Rows written: {}",
                                    snapshotContext.operationId(), partitionId, rowsWritten);
                            return rowsWritten;
                        }, threadPool)
                        .whenComplete((v, e) -> {
                            // A cancelled snapshot is an expected outcome and is not logged as an
                            // error; every other failure is logged with its table and partition.
                            if (e != null && !(unwrapCause(e) instanceof SnapshotCancelledException)) {
                                LOG.error("Snapshot creation has failed [snapshotId={} tableId={} partitionId={}]",
                                        e,
                                        snapshotContext.operationId(),
                                        table.tableId(),
                                        partitionId
                                );
                            }
                        });
            } catch (Throwable e) {
                // Turns anything thrown while setting up the scan, such as the assertion in
                // saveRows, into a failed future.
                return failedFuture(e);
            }
        }

        @Override
        public void close() throws Exception {
            // force(true) flushes file data and metadata before the channel closes. The channel is
            // closed even if force throws, but the directory fsync is then skipped.
            try (FileChannel channel = this.channel) {
                this.channel.force(true);
            }

            // The directory fsync makes the new file's directory entry durable, not just its
            // contents.
            tableSnapshotPath.fsync();
        }

        /**
         * Streams rows in the [fromTs, toTs] interval from the local partition and interleaves
         * tombstones from the same range. The future completes with the number of rows written to
         * the file; tombstones and rows without a value write nothing and are not counted.
         */
        private CompletableFuture<Long> saveRows() {
            // Completed only by the subscriber below, after the last batch and the trailing
            // tombstones have been processed, or on the first failure.
            CompletableFuture<Long> result = new CompletableFuture<>();

            Flow.Publisher<BinaryRowAndRowId> publisher = table.internalTable().scanInterval(
                    partitionId,
                    UUID.randomUUID(),
                    fromTs,
                    toTs,
                    thisNode,
                    thisNode.id()
            );

            // The local storage is needed for the tombstone scan, which the publisher does not
            // deliver.
            MvPartitionStorage partition = table.internalTable().storage().getMvPartition(partitionId);

            assert partition != null : "Accessing local partition. Partition with id=" + partitionId + " should be present.";

            publisher.subscribe(new Flow.Subscriber<>() {
                // At most one batch is requested and written at a time. The next request is made
                // only after the previous write finishes, so the write tasks never run
                // concurrently on the channel, the checksum, nextTombstone or rowsWritten.
                private static final int BATCH_SIZE = 10_000;
                private final Cursor<Tombstone> tombstoneCursor = partition.scanTombstones(fromTs, toTs);

                private Subscription subscription;
                private List<BinaryRowAndRowId> rowAccumulator = new ArrayList<>(BATCH_SIZE);
                // This initializer calls tombstoneCursor, so that field must stay declared above
                // this one.
                private @Nullable Tombstone nextTombstone = nextTombstone();
                private CompletableFuture<?> lastWriteFuture = nullCompletedFuture();
                private long rowsWritten = 0;

                @Override
                public void onSubscribe(Subscription subscription) {
                    this.subscription = subscription;
                    subscription.request(BATCH_SIZE);
                }

                @Override
                public void onNext(BinaryRowAndRowId item) {
                    rowAccumulator.add(item);

                    // For 25,000 rows, two full batches of 10,000 are written from here and the
                    // remaining 5,000 are written in onComplete.
                    if (rowAccumulator.size() == BATCH_SIZE) {
                        // The full batch is handed to the write task and a new list replaces it,
                        // so onNext never changes a list that is being written.
                        List<BinaryRowAndRowId> oldAccumulator = rowAccumulator;
                        rowAccumulator = new ArrayList<>(BATCH_SIZE);

                        // lastWriteFuture is the future returned by whenComplete, so onComplete
                        // waits for this follow-up step as well as the write.
                        lastWriteFuture = saveBinaryRowsAsync(oldAccumulator).whenComplete((v, e) -> {
                            if (e == null) {
                                subscription.request(BATCH_SIZE);
                            } else {
                                subscription.cancel();
                                // Cancelling stops further delivery; the result fails with the
                                // write error.
                                result.completeExceptionally(e);
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    result.completeExceptionally(throwable);
                    tombstoneCursor.close();
                }

                @Override
                public void onComplete() {
                    // onComplete can arrive while a batch is still being written, so the remainder
                    // waits for lastWriteFuture before writing the partly filled batch.
                    lastWriteFuture
                            .thenCompose(v -> saveBinaryRowsAsync(rowAccumulator))
                            .thenRunAsync(() -> snapshotContext.inBusyLock(() -> saveTombstonesUntilRowId(highestRowId(partitionId))),
                                    threadPool
                            )
                            .whenComplete((v, e) -> {
                                // The cursor is closed on both success and failure. If the result
                                // already failed from a batch write, the second
                                // completeExceptionally has no effect.
                                tombstoneCursor.close();

                                if (e == null) {
                                    result.complete(rowsWritten);
                                } else {
                                    result.completeExceptionally(e);
                                }
                            });
                }

                private CompletableFuture<Void> saveBinaryRowsAsync(List<BinaryRowAndRowId> rows) {
                    // An empty list schedules no task. This happens in onComplete when the row
                    // count is zero or an exact multiple of 10,000.
                    if (rows.isEmpty()) {
                        return nullCompletedFuture();
                    }

                    return runAsync(() -> snapshotContext.inBusyLock(() -> {
                        for (BinaryRowAndRowId row : rows) {
                            // Tombstones with a lower row ID are passed first, which keeps the
                            // merged sequence in ascending row ID order.
                            saveTombstonesUntilRowId(row.rowId());
                            PartitionSnapshotWriter.this.saveRowIdAndBinaryRow(row.rowId(), row.binaryRow());

                            // Tombstones with the same row ID as the row just handled are skipped,
                            // so each row ID is processed once.
                            while (nextTombstone != null && nextTombstone.rowId().equals(row.rowId())) {
                                nextTombstone = nextTombstone();
                            }

                            // A row without a value writes no bytes, so only rows with a value are
                            // counted.
                            if (row.binaryRow() != null) {
                                rowsWritten++;
                            }
                        }
                    }), threadPool);
                }

                private void saveTombstonesUntilRowId(RowId rowId) {
                    // Tombstones and live rows are merged in ascending row ID order. Every
                    // tombstone below the given row ID is passed before that row; it writes no
                    // bytes, so it is not counted.
                    while (nextTombstone != null && nextTombstone.rowId().compareTo(rowId) < 0) {
                        // A null row goes through the same path as a live row and writes nothing.
                        PartitionSnapshotWriter.this.saveRowIdAndBinaryRow(nextTombstone.rowId(), null);

                        nextTombstone = nextTombstone();
                    }
                }

                private @Nullable Tombstone nextTombstone() {
                    // A null result means the cursor is exhausted, which ends both tombstone
                    // loops.
                    return tombstoneCursor.hasNext() ? tombstoneCursor.next() : null;
                }
            });

            return result;
        }

        private void saveRowIdAndBinaryRow(RowId rowId, @Nullable BinaryRow row) {
            // A null row, from a tombstone or a row without a value, leaves both the file and the
            // checksum unchanged.
            if (row == null) {
                return;
            }

            saveBinaryRow(row);
        }

        private void saveBinaryRow(BinaryRow row) {
            // Rows already at the target version are written as their stored tuple bytes; any
            // other version is rebuilt column by column.
            ByteBuffer rowBuffer = row.schemaVersion() == targetSchema.version() ? row.tupleSlice() : upgradeRow(row);

            try {
                channel.write(rowBuffer);
            } catch (IOException e) {
                // Wrapped unchecked so the error can leave the lambdas and fail the batch future.
                throw new CompletionException(e);
            }

            // The write advanced the buffer's position, so it is rewound and the checksum covers
            // the same bytes that were written.
            rowBuffer.rewind();
            checksum.update(rowBuffer);
        }

        private void saveChecksum() {
            snapshotContext.inBusyLock(() -> {
                // Eight bytes in tuple byte order, flipped so the write covers exactly those
                // bytes. The checksum covers only the row bytes before it.
                ByteBuffer checksumBuffer = ByteBuffer.allocate(Long.BYTES)
                        .order(BYTE_ORDER)
                        .putLong(checksum.getValue())
                        .flip();

                channel.write(checksumBuffer);
            });
        }

        private ByteBuffer upgradeRow(BinaryRow row) {
            // The row is converted to the target schema, then every target column is appended in
            // column order to encode a new tuple.
            Row upgradedRow = table.schemaView().resolve(row, targetSchema);

            RowAssembler rowAssembler = new RowAssembler(targetSchema, -1);

            for (int i = 0; i < targetSchema.length(); i++) {
                rowAssembler.appendValue(upgradedRow.value(i));
            }

            return rowAssembler.build().tupleSlice();
        }
    }
}
