/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.BinaryTuple;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.schema.SchemaDescriptor;
import org.apache.ignite3.internal.schema.SchemaRegistry;
import org.apache.ignite3.internal.storage.MvPartitionStorage;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.lang.ErrorGroups;

/**
 * A table of this node: its schema versions and partitions. Rows are written through {@link #upsert}: a row goes to
 * the partition of its primary key's hash and replaces the row with the same key, committed at the clock's time; a table
 * that the catalog locked refuses them.
 */
public class TableViewInternal {
    private final int tableId;

    private volatile String name;

    private volatile boolean locked;

    private final SchemaRegistry schemaRegistry;

    private final InternalTable internalTable;

    private final HybridClock clock;

    private final int[] keyColumns;

    private final Map<List<Object>, RowId> rowIdsByKey = new ConcurrentHashMap<>();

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
        if (locked) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR, "Table " + name + " is locked");
        }
        SchemaDescriptor schema = schemaRegistry.schema(row.schemaVersion());
        BinaryTuple tuple = new BinaryTuple(schema.length(), row.tupleSlice());
        List<Object> key = new ArrayList<>();
        for (int col : keyColumns) {
            key.add(tuple.value(col, schema.column(col).type()));
        }
        RowId rowId = rowIdsByKey.computeIfAbsent(key,
                k -> new RowId(Math.floorMod(k.hashCode(), internalTable.partitions()), UUID.randomUUID()));
        MvPartitionStorage partition = internalTable.storage().getMvPartition(rowId.partitionId());
        partition.runConsistently(locker -> {
            locker.lock(rowId);
            partition.addWriteCommitted(rowId, row, clock.now());
            return null;
        });
    }
}
