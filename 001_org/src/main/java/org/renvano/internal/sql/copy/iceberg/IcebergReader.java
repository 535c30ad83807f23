/*
 * Reads rows out of an Iceberg table for COPY. The constructor resolves the table, picks the
 * fields (all of them, or the named ones in the order given), maps each to a column type and opens
 * one scan over just those fields. nextBatch then drains that scan's iterator, and close releases
 * the scan and the table's file IO.
 */
package org.renvano.internal.sql.copy.iceberg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.types.Types;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.apache.ignite3.lang.ErrorGroups;
import org.apache.ignite3.sql.ColumnType;
import org.renvano.internal.sql.copy.Reader;

/**
 * Reader of the records of the Iceberg table at a path, local or {@code s3://}, in a file-system catalog, in the target
 * columns or all of the table's.
 */
public class IcebergReader implements Reader {
    private final FileIO io;
    private final List<Types.NestedField> fields;
    private final List<Column> columns;
    private final CloseableIterable<Record> records;
    private final Iterator<Record> iterator;

    /**
     * Reader constructor.
     *
     * @param location Location of the table.
     * @param properties Properties of the COPY command.
     * @param targetColumns Columns to read, matched without regard to case; none for all.
     */
    public IcebergReader(CopyLocationPath location, Map<String, String> properties, List<String> targetColumns) {
        Table table = FileSystemTables.find(location.path(), properties);

        // find returns null rather than throwing for a missing table, so absence is reported here.
        if (table == null) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR, "Table does not exist at {}", location.path());
        }
        io = table.io();
        Schema schema = table.schema();

        // Named columns come back in the order given; with ["name", "id"] each row holds the name
        // first.
        fields = targetColumns.isEmpty() ? schema.columns() : targetColumns.stream()
                .map(name -> FileSystemTables.field(schema, name, location.path())).collect(Collectors.toList());
        // Nullability follows the Iceberg field: optional fields give nullable columns. An
        // unmapped type fails here, before any row is read.
        columns = fields.stream().map(f -> new Column(f.name(), columnType(f), f.isOptional())).collect(Collectors.toList());
        records = IcebergGenerics.read(table).select(fields.stream().map(Types.NestedField::name).collect(Collectors.toList())).build();
        iterator = records.iterator();
    }

    /** {@inheritDoc} */
    @Override
    public List<Column> columns() {
        return columns;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    /** {@inheritDoc} */
    @Override
    public List<List<?>> nextBatch(int batchSize) {
        List<List<?>> res = new ArrayList<>();

        // Stops at batchSize or at the end of the scan; a batchSize of 0 returns an empty list
        // without touching the iterator.
        while (res.size() < batchSize && iterator.hasNext()) {
            Record record = iterator.next();
            List<Object> row = new ArrayList<>(fields.size());

            for (Types.NestedField field : fields) {
                Object value = record.getField(field.name());

                // Iceberg's generic records hold binary values as ByteBuffer; they are turned into
                // byte[] to match the BYTE_ARRAY column type.
                row.add(value instanceof ByteBuffer ? toBytes((ByteBuffer) value) : value);
            }
            res.add(row);
        }
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        try {
            // The scan closes first; the finally still closes the file IO if that throws.
            records.close();
        } finally {
            io.close();
        }
    }

    private static byte[] toBytes(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];

        // duplicate() leaves the source buffer's position as it was, so the record's value stays
        // readable; remaining() sized the array from that position.
        buf.duplicate().get(bytes);
        return bytes;
    }

    private static ColumnType columnType(Types.NestedField field) {
        return switch (field.type().typeId()) {
            case BOOLEAN -> ColumnType.BOOLEAN;
            case INTEGER -> ColumnType.INT32;
            case LONG -> ColumnType.INT64;
            case FLOAT -> ColumnType.FLOAT;
            case DOUBLE -> ColumnType.DOUBLE;
            case STRING -> ColumnType.STRING;
            case BINARY -> ColumnType.BYTE_ARRAY;
            case UUID -> ColumnType.UUID;
            // Other Iceberg types, such as decimals or timestamps, have no column type here and
            // stop the read.
            default -> throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "Type {} of column {} does not map to a column type", field.type(), field.name());
        };
    }
}
