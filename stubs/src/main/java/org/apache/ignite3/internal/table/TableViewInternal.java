/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.table;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.BinaryTuple;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.schema.SchemaDescriptor;
import org.apache.ignite3.internal.schema.SchemaRegistry;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.MvPartitionStorage;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.lang.ErrorGroups;
import org.jetbrains.annotations.Nullable;

/**
 * A table of this node: its schema versions and partitions. Rows are written through {@link #upsert} and
 * {@link #delete}: a row goes to the partition of its primary key's hash and replaces the row with the same key in that
 * partition's storage, committed at the clock's time; a table that the catalog locked refuses them.
 */
public class TableViewInternal {
    private final int tableId;

    private volatile String name;

    private volatile boolean locked;

    private final SchemaRegistry schemaRegistry;

    private final InternalTable internalTable;

    private final HybridClock clock;

    private final int[] keyColumns;

    /** Constructor. */
    public TableViewInternal(CatalogTableDescriptor descriptor, int partitions, HybridClock clock) {
        this.tableId = descriptor.id();
        this.name = descriptor.name();
        this.clock = clock;
        this.schemaRegistry = new SchemaRegistry(new SchemaDescriptor(descriptor.tableVersion(), descriptor.columns().stream()
                .map(c -> new Column(c.name(), c.type(), c.nullable()))
                .collect(Collectors.toList())));
        this.internalTable = new InternalTable(descriptor.id(), partitions);
        List<String> columnNames = descriptor.columns().stream().map(c -> c.name()).collect(Collectors.toList());
        this.keyColumns = descriptor.primaryKeyColumns().stream().mapToInt(columnNames::indexOf).toArray();
    }

    public int tableId() {
        return tableId;
    }

    public String name() {
        return name;
    }

    public SchemaRegistry schemaView() {
        return schemaRegistry;
    }

    public InternalTable internalTable() {
        return internalTable;
    }

    /** Takes the name and the lock of the table's new catalog descriptor. */
    public void update(CatalogTableDescriptor descriptor) {
        name = descriptor.name();
        locked = descriptor.locked();
    }

    /** Writes the row, built in the table's last schema version, in place of the row with the same primary key. */
    public void upsert(BinaryRow row) {
        write(row, row);
    }

    /** Removes the row with the primary key of the given row, built in the table's last schema version. */
    public void delete(BinaryRow keyRow) {
        write(keyRow, null);
    }

    /** Writes a version of the key's row at the clock's time; the key's row is looked up in the partition's storage. */
    private void write(BinaryRow keyRow, @Nullable BinaryRow row) {
        if (locked) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR, "Table " + name + " is locked");
        }
        List<Object> key = key(keyRow);
        int partitionId = Math.floorMod(key.hashCode(), internalTable.partitions());
        MvPartitionStorage partition = internalTable.storage().getMvPartition(partitionId);
        partition.runConsistently(locker -> {
            RowId rowId = partition.scanInterval(HybridTimestamp.MIN_VALUE, clock.now()).stream()
                    .filter(r -> key(r.binaryRow()).equals(key))
                    .map(BinaryRowAndRowId::rowId)
                    .findFirst().orElseGet(() -> new RowId(partitionId, UUID.randomUUID()));
            locker.lock(rowId);
            partition.addWriteCommitted(rowId, row, clock.now());
            return null;
        });
    }

    private List<Object> key(BinaryRow row) {
        SchemaDescriptor schema = schemaRegistry.schema(row.schemaVersion());
        BinaryTuple tuple = new BinaryTuple(schema.length(), row.tupleSlice());
        List<Object> key = new ArrayList<>();
        for (int col : keyColumns) {
            key.add(tuple.value(col, schema.column(col).type()));
        }
        return key;
    }
}
