/*
 * Appends rows to an Iceberg table for COPY. The constructor finds or creates the table, looks up
 * the table field for each source column and opens one Parquet data writer at a new location.
 * writeAll converts each row and writes it, and close finishes the file and commits a single
 * append.
 */
package org.renvano.internal.sql.copy.iceberg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetWriter;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.parquet.Parquet;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.apache.ignite3.lang.ErrorGroups;
import org.renvano.internal.sql.copy.Writer;

/**
 * Writer to the Iceberg table at a path, local or {@code s3://}, in a file-system catalog: the table is created with the
 * columns when absent.
 * The rows go to one Parquet data file, appended to the table when the writer is closed.
 */
public class IcebergWriter implements Writer {
    private final Table table;
    private final Types.NestedField[] fields;
    private final DataWriter<Record> writer;

    /**
     * Writer constructor.
     *
     * @param location Location of the table.
     * @param properties Properties of the COPY command.
     * @param columns Columns of the source, found in an existing table without regard to case.
     * @throws IOException If fails to create the data file.
     */
    public IcebergWriter(CopyLocationPath location, Map<String, String> properties, List<Column> columns) throws IOException {
        Table found = FileSystemTables.find(location.path(), properties);

        // A new table takes the source columns in order with ids from 1: a source of (ID INT64 not
        // null, NAME STRING nullable) gives field 1, a required long "ID", and field 2, an
        // optional string "NAME".
        table = found != null ? found : FileSystemTables.create(location.path(), properties, new Schema(IntStream.range(0, columns.size())
                .mapToObj(i -> Types.NestedField.of(i + 1, columns.get(i).nullable(), columns.get(i).name(), icebergType(columns.get(i))))
                .collect(Collectors.toList())));
        // fields[i] is the table field for source column i, found by name, so rows are mapped by
        // position whatever the table's own column order.
        fields = columns.stream().map(c -> FileSystemTables.field(table.schema(), c.name(), location.path()))
                .toArray(Types.NestedField[]::new);
        // The random UUID name keeps files from separate writers to one table apart. The whole
        // table schema is used, so columns the source lacks are written as null.
        writer = Parquet.writeData(table.io().newOutputFile(table.locationProvider().newDataLocation(UUID.randomUUID() + ".parquet")))
                .schema(table.schema())
                .createWriterFunc(GenericParquetWriter::create)
                .withSpec(table.spec())
                .overwrite()
                .build();
    }

    /** {@inheritDoc} */
    @Override
    public void writeAll(List<List<?>> batch) {
        for (List<?> row : batch) {
            Record record = GenericRecord.create(table.schema());

            for (int i = 0; i < fields.length; i++) {
                Object value = row.get(i);

                // Nulls skip conversion. Numbers are converted to the field's Java type, so a
                // Short from an INT16 column becomes an Integer. Byte arrays are wrapped because
                // Iceberg binary values are ByteBuffer.
                record.setField(fields[i].name(), value == null ? null : switch (fields[i].type().typeId()) {
                    case INTEGER -> ((Number) value).intValue();
                    case LONG -> ((Number) value).longValue();
                    case FLOAT -> ((Number) value).floatValue();
                    case DOUBLE -> ((Number) value).doubleValue();
                    case BINARY -> ByteBuffer.wrap((byte[]) value);
                    // Booleans, strings and UUIDs pass through unchanged.
                    default -> value;
                });
            }
            writer.write(record);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        try {
            // The Parquet file must be closed before toDataFile can describe it; nothing is
            // visible in the table until the append commits.
            writer.close();
            table.newAppend().appendFile(writer.toDataFile()).commit();
        } finally {
            // Runs even if the commit fails, so the file IO is always released.
            table.io().close();
        }
    }

    private static Type icebergType(Column column) {
        return switch (column.type()) {
            case BOOLEAN -> Types.BooleanType.get();
            case INT8, INT16, INT32 -> Types.IntegerType.get();
            case INT64 -> Types.LongType.get();
            case FLOAT -> Types.FloatType.get();
            case DOUBLE -> Types.DoubleType.get();
            case STRING -> Types.StringType.get();
            case BYTE_ARRAY -> Types.BinaryType.get();
            case UUID -> Types.UUIDType.get();
            // Column types without an Iceberg counterpart fail the constructor, but only when a
            // table is being created.
            default -> throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "Type {} of column {} does not map to Iceberg", column.type(), column.name());
        };
    }
}
