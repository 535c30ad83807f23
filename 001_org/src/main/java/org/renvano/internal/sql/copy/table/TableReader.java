/*
 * Reads every row stored in a table's partitions for COPY, projecting each onto the requested
 * columns. The constructor resolves the table, fixes the schema at its last known version, turns
 * the column names into schema indexes and builds one lazy iterator over all partitions. Each
 * nextBatch pulls rows from that iterator, converts them to the fixed schema and takes values in
 * the order of the indexes, so columns() and every row of a batch always agree in order.
 */
package org.renvano.internal.sql.copy.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.schema.SchemaDescriptor;
import org.apache.ignite3.internal.schema.SchemaRegistry;
import org.apache.ignite3.internal.schema.row.Row;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationTable;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.table.InternalTable;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.internal.table.distributed.TableManager;
import org.apache.ignite3.lang.ErrorGroups;
import org.renvano.internal.sql.copy.Reader;

/**
 * Reader of the rows of a table: the latest committed version of each row, in the listed columns or all of them.
 */
public class TableReader implements Reader {
    private final SchemaRegistry schemaRegistry;
    /**
     * Schema fixed at construction; every row is resolved to it, and the column indexes refer to
     * it.
     */
    private final SchemaDescriptor schema;
    private final List<Column> columns;
    /**
     * Schema indexes of the output columns, in output order.
     */
    private final int[] columnIndexes;
    private final Iterator<BinaryRow> rows;

    /**
     * Constructor.
     *
     * @param tableManager Tables of the node.
     * @param location Table and its listed columns.
     */
    public TableReader(TableManager tableManager, CopyLocationTable location) {
        TableViewInternal table = table(tableManager, location);
        InternalTable internalTable = table.internalTable();

        schemaRegistry = table.schemaView();
        schema = schemaRegistry.lastKnownSchema();
        columnIndexes = columnIndexes(schema, location, location.columns());
        columns = IntStream.of(columnIndexes).mapToObj(schema::column).collect(Collectors.toList());
        // Partitions are scanned one after another from 0, each over the whole timestamp range;
        // the stream is lazy, so a partition is scanned only when the iterator reaches it.
        rows = IntStream.range(0, internalTable.partitions()).boxed()
                .flatMap(p -> internalTable.storage().getMvPartition(p)
                        .scanInterval(HybridTimestamp.MIN_VALUE, HybridTimestamp.MAX_VALUE).stream())
                .map(BinaryRowAndRowId::binaryRow)
                .iterator();
    }

    /** {@inheritDoc} */
    @Override
    public List<Column> columns() {
        return columns;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    /** {@inheritDoc} */
    @Override
    public List<List<?>> nextBatch(int batchSize) {
        List<List<?>> res = new ArrayList<>();

        // Stops at batchSize rows or when every partition is exhausted.
        while (res.size() < batchSize && rows.hasNext()) {
            // Each stored row is converted to the schema fixed at construction before values are
            // read, so the same indexes apply to every row.
            Row row = schemaRegistry.resolve(rows.next(), schema);
            List<Object> values = new ArrayList<>(columnIndexes.length);

            // Values follow columnIndexes, which may reorder or repeat schema columns.
            for (int col : columnIndexes) {
                values.add(row.value(col));
            }
            res.add(values);
        }
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
    }

    /**
     * Finds the table of the location.
     *
     * @param tableManager Tables of the node.
     * @param location Table location.
     * @return Table.
     */
    static TableViewInternal table(TableManager tableManager, CopyLocationTable location) {
        TableViewInternal table = tableManager.table(location.tableName());

        // A missing table is reported as an error rather than returned as null; TableWriter relies
        // on this as well.
        if (table == null) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR, "Table {} not found", location.tableName());
        }
        return table;
    }

    /**
     * Finds the named columns in the schema, with the case of the names ignored; no names stand for all columns.
     *
     * @param schema Schema of the table.
     * @param location Table location.
     * @param names Names of the columns.
     * @return Indexes of the columns in the schema.
     */
    static int[] columnIndexes(SchemaDescriptor schema, CopyLocationTable location, List<String> names) {
        // No listed names means every schema column in schema order, for example [0, 1, 2] for
        // three columns.
        if (names.isEmpty()) {
            return IntStream.range(0, schema.length()).toArray();
        }
        // Each name takes the index of the first schema column equal to it ignoring case; with
        // columns ID and NAME, the names [name, ID] give [1, 0], and an unknown name throws.
        return names.stream().mapToInt(name -> IntStream.range(0, schema.length())
                .filter(i -> schema.column(i).name().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                        "Column {} not found in table {}", name, location.tableName())))
                .toArray();
    }
}
