/*
 * Gives restore code one table's rows back from snapshot partition files through the
 * TableDataProvider interface. The partition set is fixed at construction. Each partitionData call
 * opens that partition's file and exposes its row iterator as a cursor. Failures in opening or
 * closing the file are rethrown as SnapshotException, with the operation, table and partition
 * named in the message.
 */
package org.renvano.internal.snapshots;

import java.util.Iterator;
import java.util.UUID;

import org.apache.ignite3.internal.lang.RunnableX;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.table.distributed.PartitionSet;
import org.apache.ignite3.internal.util.Cursor;
import org.renvano.internal.recovery.TableDataProvider;
import org.renvano.internal.snapshots.filesystem.SnapshotFileSystem;
import org.renvano.internal.snapshots.filesystem.SnapshotPath;
import org.renvano.internal.snapshots.meta.TableSnapshotMeta;

/**
 * Class for reading snapshot data from the snapshot file system.
 */
public class TableSnapshotReader implements TableDataProvider {
    private final TableSnapshotMeta tableSnapshotMeta;
    private final SnapshotFileSystem snapshotFileSystem;
    private final int version;
    private final UUID operationId;
    private final int tableId;
    private final String tableName;
    private final PartitionSet partitions;
    private final int bufferSize;

    /**
     * Creates a new instance for the given snapshot.
     *
     * @param tableSnapshotMeta Snapshot metadata for the table.
     * @param snapshotFileSystem Snapshot file system.
     * @param version Version passed to the partition file reader.
     * @param operationId Operation id.
     * @param tableId Table id.
     * @param tableName Table name.
     * @param partitions Partitions to read.
     * @param bufferSize Buffer size for the partition file reader.
     */
    public TableSnapshotReader(
            TableSnapshotMeta tableSnapshotMeta,
            SnapshotFileSystem snapshotFileSystem,
            int version,
            UUID operationId,
            int tableId,
            String tableName,
            PartitionSet partitions,
            int bufferSize
    ) {
        this.tableSnapshotMeta = tableSnapshotMeta;
        this.snapshotFileSystem = snapshotFileSystem;
        this.version = version;
        this.tableId = tableId;
        this.tableName = tableName;
        this.operationId = operationId;
        this.partitions = partitions;
        this.bufferSize = bufferSize;
    }

    @Override
    public PartitionSet partitions() {
        return partitions;
    }

    @Override
    public Cursor<BinaryRowAndRowId> partitionData(int partition) {
        // The file location depends only on the table id and partition number within this
        // snapshot's file system.
        SnapshotPath partitionFile = snapshotFileSystem.partitionFile(tableId, partition);

        // The row length is the column count of the schema stored in the snapshot metadata, not
        // the table's current schema, so rows are decoded as they were written.
        int rowLength = tableSnapshotMeta.schema().tableDescriptor().columns().size();

        return new Cursor<>() {
            private PartitionSnapshotFileReader reader;

            private Iterator<BinaryRowAndRowId> iterator;

            {
                doWithTryCatch(() -> {
                    reader = new PartitionSnapshotFileReader(version, partition, partitionFile, rowLength, bufferSize);
                    iterator = reader.iterator();
                });
            }

            @Override
            public boolean hasNext() {
                // hasNext and next delegate without wrapping, so errors during iteration reach the
                // caller exactly as the reader's iterator throws them.
                return iterator.hasNext();
            }

            @Override
            public BinaryRowAndRowId next() {
                return iterator.next();
            }

            @Override
            public void close() {
                // Closing releases the file reader; a failure here is wrapped with the same
                // context as an open failure.
                doWithTryCatch(() -> reader.close());
            }

            // Catches any Throwable, Errors included. The message embeds the original exception's
            // text, and the exception is also kept as the cause.
            private void doWithTryCatch(RunnableX action) {
                try {
                    action.run();
                } catch (Throwable e) {
                    throw new SnapshotException(
                            String.format(
                                    "Error restoring partition [operationId=%s, tableId=%d, tableName=%s, partitionId=%d]: %s",
                                    operationId, tableId, tableName, partition, e),
                            e
                    );
                }
            }
        };
    }
}
