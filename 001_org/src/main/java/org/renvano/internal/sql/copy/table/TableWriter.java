/*
 * Upserts batches of rows into a table for COPY. The constructor resolves the table through
 * TableReader, fixes its last known schema and turns the target column names into schema indexes.
 * writeAll checks each row's width, converts every value to its target column's type, spreads the
 * values into a full-width row in schema order and upserts the assembled row, one row at a time.
 */
package org.renvano.internal.sql.copy.table;

import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.schema.SchemaDescriptor;
import org.apache.ignite3.internal.schema.row.RowAssembler;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationTable;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.internal.table.distributed.TableManager;
import org.apache.ignite3.lang.ErrorGroups;
import org.renvano.internal.sql.copy.Writer;

/**
 * Writer of rows into a table. The values of a row go to the columns that the COPY command lists; else to the columns of
 * the source's names; else to all columns in their order. Each value is converted to its column's type; columns that get
 * no value are null.
 */
public class TableWriter implements Writer {
    private final TableViewInternal table;
    private final SchemaDescriptor schema;
    /**
     * Target schema index for each value position of an incoming row.
     */
    private final int[] columnIndexes;

    /**
     * Constructor.
     *
     * @param tableManager Tables of the node.
     * @param location Table and its listed columns.
     * @param columns Columns of the source.
     */
    public TableWriter(TableManager tableManager, CopyLocationTable location, List<Column> columns) {
        table = TableReader.table(tableManager, location);
        schema = table.schemaView().lastKnownSchema();
        // Source column names are matched against the table ignoring case, so a source column the
        // table lacks throws here, before any row is written.
        columnIndexes = TableReader.columnIndexes(schema, location, location.columns().isEmpty()
                ? columns.stream().map(Column::name).collect(Collectors.toList()) : location.columns());
    }

    /** {@inheritDoc} */
    @Override
    public void writeAll(List<List<?>> batch) {
        for (List<?> values : batch) {
            // A row must hold exactly one value per target column; three values for two target
            // columns throws.
            if (values.size() != columnIndexes.length) {
                throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                        "Row of {} values does not fit {} columns: {}", values.size(), columnIndexes.length, values);
            }
            // Full-width row in schema order; slots of columns that get no value stay null.
            Object[] row = new Object[schema.length()];

            for (int i = 0; i < columnIndexes.length; i++) {
                row[columnIndexes[i]] = convert(values.get(i), schema.column(columnIndexes[i]));
            }
            RowAssembler assembler = new RowAssembler(schema, -1);

            // Values are appended in schema order, not in the order of the incoming row.
            for (Object value : row) {
                assembler.appendValue(value);
            }
            // Upsert inserts the row or replaces the one with the same key, so duplicate keys in
            // the source leave the last row written.
            table.upsert(assembler.build());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
    }

    private static Object convert(Object value, Column column) {
        if (value == null) {
            return null;
        }
        // Every conversion below starts from the text form, so both the String "42" and the
        // Integer 42 yield 42 for an INT32 column.
        String str = value.toString();

        try {
            switch (column.type()) {
                case BOOLEAN:
                    // Only true or false, case ignored, is accepted, because parseBoolean would
                    // turn any other text into false; "yes" throws.
                    if (value instanceof Boolean || str.equalsIgnoreCase("true") || str.equalsIgnoreCase("false")) {
                        return Boolean.parseBoolean(str);
                    }
                    throw new IllegalArgumentException("not a boolean");
                case INT8:
                    // Out-of-range text fails as well: "200" for INT8 throws
                    // NumberFormatException, which is reported below.
                    return Byte.parseByte(str);
                case INT16:
                    return Short.parseShort(str);
                case INT32:
                    return Integer.parseInt(str);
                case INT64:
                    return Long.parseLong(str);
                case FLOAT:
                    return Float.parseFloat(str);
                case DOUBLE:
                    return Double.parseDouble(str);
                case UUID:
                    return value instanceof UUID ? value : UUID.fromString(str);
                case BYTE_ARRAY:
                    return value instanceof byte[] ? value : HexFormat.of().parseHex(str);
                default:
                    // STRING and every remaining type keep the text form.
                    return str;
            }
        } catch (IllegalArgumentException e) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "Value '{}' does not fit column {} of type {}", str, column.name(), column.type());
        }
    }
}
