package org.renvano.internal.sql.copy.parquet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.apache.ignite3.lang.ErrorGroups;
import org.apache.ignite3.sql.ColumnType;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;
import org.renvano.internal.sql.copy.Writer;
import org.renvano.internal.sql.copy.s3.S3ClientFactory;
import org.renvano.internal.sql.copy.s3.S3Utils;

/**
 * Writer to a Parquet file, with a schema of the columns' types; an {@code s3://} file is written locally and stored
 * when the writer is closed.
 */
public class ParquetWriter implements Writer {
    /**
     * Path of the COPY location, kept so that close can decide whether the local file must be
     * uploaded.
     */
    private final String path;
    private final Map<String, String> properties;
    private final Path file;
    private final List<Column> columns;
    private final SimpleGroupFactory groups;
    private final org.apache.parquet.hadoop.ParquetWriter<Group> writer;

    /**
     * Writer constructor.
     *
     * @param location Location path.
     * @param properties Properties of the COPY command.
     * @param columns Columns of the source.
     * @throws IOException If fails to create the file.
     */
    public ParquetWriter(CopyLocationPath location, Map<String, String> properties, List<Column> columns) throws IOException {
        // Fields follow the order of columns, which writeAll relies on when it adds value i to
        // field i; an unmappable column type throws here, before any file is created.
        MessageType schema = new MessageType("row", columns.stream().map(ParquetWriter::parquetType).collect(Collectors.toList()));

        this.path = location.path();
        this.properties = properties;
        this.columns = columns;
        file = S3Utils.isS3Scheme(path) ? Files.createTempFile("copy", ".parquet") : Paths.get(path);
        groups = new SimpleGroupFactory(schema);
        // OVERWRITE lets the writer replace a file already at the path, including the empty file
        // that createTempFile has just made.
        writer = ExampleParquetWriter.builder(new LocalOutputFile(file))
                .withType(schema)
                .withWriteMode(ParquetFileWriter.Mode.OVERWRITE)
                .build();
    }

    /** {@inheritDoc} */
    @Override
    public void writeAll(List<List<?>> batch) throws IOException {
        for (List<?> row : batch) {
            Group group = groups.newGroup();

            for (int i = 0; i < row.size(); i++) {
                Object value = row.get(i);

                // A null adds nothing to the group, leaving the field absent, which is how Parquet
                // records a null in an OPTIONAL field.
                if (value == null) {
                    continue;
                }
                switch (columns.get(i).type()) {
                    case BOOLEAN -> group.add(i, (Boolean) value);
                    // INT8 and INT16 are stored as INT32 with an integer annotation, so they are
                    // widened; a Short 7 is added as the int 7.
                    case INT8, INT16, INT32 -> group.add(i, ((Number) value).intValue());
                    case INT64 -> group.add(i, ((Number) value).longValue());
                    case FLOAT -> group.add(i, ((Number) value).floatValue());
                    case DOUBLE -> group.add(i, ((Number) value).doubleValue());
                    case STRING -> group.add(i, value.toString());
                    // The UUID becomes 16 bytes, most significant half first because a ByteBuffer
                    // is big-endian by default, matching the 16-byte FIXED_LEN_BYTE_ARRAY field.
                    case UUID -> group.add(i, Binary.fromConstantByteArray(ByteBuffer.allocate(16)
                            .putLong(((UUID) value).getMostSignificantBits()).putLong(((UUID) value).getLeastSignificantBits()).array()));
                    // The constructor has already rejected every type parquetType cannot map, so
                    // only BYTE_ARRAY reaches this branch and its value must be a byte array.
                    default -> group.add(i, Binary.fromConstantByteArray((byte[]) value));
                }
            }
            writer.write(group);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        // The Parquet writer is closed first so the footer is written and the file is complete
        // before it is copied.
        writer.close();

        if (S3Utils.isS3Scheme(path)) {
            try (OutputStream out = S3ClientFactory.getOutputStream(path, properties)) {
                Files.copy(file, out);
            } finally {
                // The temporary file is deleted even when the upload fails.
                Files.delete(file);
            }
        }
    }

    /**
     * Parquet type of a column.
     *
     * @param column Column.
     * @return Primitive type, optional for a nullable column.
     */
    static Type parquetType(Column column) {
        // Nullable columns become OPTIONAL fields and the others REQUIRED.
        Type.Repetition repetition = column.nullable() ? Type.Repetition.OPTIONAL : Type.Repetition.REQUIRED;

        return switch (column.type()) {
            case BOOLEAN -> Types.primitive(PrimitiveTypeName.BOOLEAN, repetition).named(column.name());
            case INT8 -> Types.primitive(PrimitiveTypeName.INT32, repetition).as(LogicalTypeAnnotation.intType(8, true)).named(column.name());
            case INT16 -> Types.primitive(PrimitiveTypeName.INT32, repetition).as(LogicalTypeAnnotation.intType(16, true)).named(column.name());
            case INT32 -> Types.primitive(PrimitiveTypeName.INT32, repetition).named(column.name());
            case INT64 -> Types.primitive(PrimitiveTypeName.INT64, repetition).named(column.name());
            case FLOAT -> Types.primitive(PrimitiveTypeName.FLOAT, repetition).named(column.name());
            case DOUBLE -> Types.primitive(PrimitiveTypeName.DOUBLE, repetition).named(column.name());
            case STRING -> Types.primitive(PrimitiveTypeName.BINARY, repetition).as(LogicalTypeAnnotation.stringType()).named(column.name());
            case BYTE_ARRAY -> Types.primitive(PrimitiveTypeName.BINARY, repetition).named(column.name());
            case UUID -> Types.primitive(PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY, repetition).length(16)
                    .as(LogicalTypeAnnotation.uuidType()).named(column.name());
            default -> throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "Type {} of column {} does not map to Parquet", column.type(), column.name());
        };
    }

    /**
     * Column type of a Parquet type: the one whose Parquet type it is.
     *
     * @param type Parquet type.
     * @return Column type.
     */
    static ColumnType columnType(Type type) {
        // Tries each column type in enum order and returns the first whose mapping equals the
        // given type; the probe column is nullable and repetition is not compared, so OPTIONAL and
        // REQUIRED fields map alike.
        for (ColumnType columnType : ColumnType.values()) {
            PrimitiveType mapped = parquetType(new Column(type.getName(), columnType, true)).asPrimitiveType();

            // For example, INT32 annotated as intType(8, true) matches INT8 and not INT32, whose
            // mapping has no annotation; a 16-byte FIXED_LEN_BYTE_ARRAY with the UUID annotation
            // matches UUID because both length and annotation agree.
            if (type.isPrimitive() && mapped.getPrimitiveTypeName() == type.asPrimitiveType().getPrimitiveTypeName()
                    && mapped.getTypeLength() == type.asPrimitiveType().getTypeLength()
                    && Objects.equals(mapped.getLogicalTypeAnnotation(), type.getLogicalTypeAnnotation())) {
                return columnType;
            }
        }
        throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                "Type {} of column {} does not map to a column type", type, type.getName());
    }
}
