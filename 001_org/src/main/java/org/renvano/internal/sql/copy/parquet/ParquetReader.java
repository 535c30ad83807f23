/*
 * Reads the rows of one Parquet file for COPY. The constructor copies an S3 file to a temporary
 * local file, reads the file schema, chooses the fields and builds a record reader projected onto
 * them, then reads one record ahead. hasNext tests that look-ahead record, nextBatch converts
 * records to rows by column type, and close shuts the reader and deletes the temporary file.
 */
package org.renvano.internal.sql.copy.parquet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.apache.ignite3.lang.ErrorGroups;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.api.ReadSupport;
import org.apache.parquet.hadoop.example.GroupReadSupport;
import org.apache.parquet.io.InputFile;
import org.apache.parquet.io.LocalInputFile;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;
import org.renvano.internal.sql.copy.Reader;
import org.renvano.internal.sql.copy.s3.S3ClientFactory;
import org.renvano.internal.sql.copy.s3.S3Utils;

/**
 * Reader of the records of a Parquet file, in the target columns or all of the file's; an {@code s3://} file is fetched
 * to a local file first.
 */
public class ParquetReader implements Reader {
    /**
     * Null for a local path; otherwise owned by this reader and deleted on close or on a failed
     * construction.
     */
    private final Path tempFile;
    private final List<Column> columns;
    private final org.apache.parquet.hadoop.ParquetReader<Group> reader;
    /**
     * Record read ahead; null once the reader reports the end, which is what hasNext checks.
     */
    private Group next;

    /**
     * Reader constructor.
     *
     * @param location Parquet file location.
     * @param properties Properties of the COPY command.
     * @param targetColumns Columns to read, matched without regard to case; none for all.
     * @throws IOException If fails to read the file.
     */
    public ParquetReader(CopyLocationPath location, Map<String, String> properties, List<String> targetColumns) throws IOException {
        String path = location.path();

        tempFile = S3Utils.isS3Scheme(path) ? Files.createTempFile("copy", ".parquet") : null;
        try {
            if (tempFile != null) {
                try (InputStream in = S3ClientFactory.getInputStream(path, properties)) {
                    Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            InputFile file = new LocalInputFile(tempFile != null ? tempFile : Paths.get(path));
            columns = new ArrayList<>();
            // open fills columns as a side effect, in the same order as the projected fields.
            reader = open(file, path, targetColumns, columns);
            next = reader.read();
        } catch (IOException | RuntimeException e) {
            if (tempFile != null) {
                Files.delete(tempFile);
            }
            throw e;
        }
    }

    private static org.apache.parquet.hadoop.ParquetReader<Group> open(InputFile file, String path, List<String> targetColumns,
            List<Column> columns) throws IOException {
        MessageType schema;

        // The footer is read through a short-lived reader only to learn the schema; it is closed
        // before the record reader opens.
        try (ParquetFileReader fileReader = ParquetFileReader.open(file)) {
            schema = fileReader.getFileMetaData().getSchema();
        }
        // Named columns keep the order given and match the first field that is equal without
        // regard to case.
        List<Type> fields = targetColumns.isEmpty() ? schema.getFields() : targetColumns.stream()
                .map(name -> schema.getFields().stream().filter(f -> f.getName().equalsIgnoreCase(name)).findFirst()
                        .orElseThrow(() -> new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                                "Column {} not found in {}", name, path)))
                .collect(Collectors.toList());

        for (Type field : fields) {
            columns.add(new Column(field.getName(), ParquetWriter.columnType(field), field.isRepetition(Type.Repetition.OPTIONAL)));
        }
        // GroupReadSupport reads records under the requested schema, here the chosen fields in
        // order, so field i of each group lines up with column i.
        return new org.apache.parquet.hadoop.ParquetReader.Builder<Group>(file) {
            @Override
            protected ReadSupport<Group> getReadSupport() {
                return new GroupReadSupport();
            }
        }.set(ReadSupport.PARQUET_READ_SCHEMA, new MessageType(schema.getName(), fields).toString()).build();
    }

    /** {@inheritDoc} */
    @Override
    public List<Column> columns() {
        return columns;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasNext() {
        return next != null;
    }

    /** {@inheritDoc} */
    @Override
    public List<List<?>> nextBatch(int batchSize) throws IOException {
        List<List<?>> res = new ArrayList<>();

        while (res.size() < batchSize && next != null) {
            List<Object> row = new ArrayList<>(columns.size());

            for (int i = 0; i < columns.size(); i++) {
                // A repetition count of 0 means the optional value is absent and gives null;
                // otherwise the single value at index 0 is read by the column's type.
                row.add(next.getFieldRepetitionCount(i) == 0 ? null : switch (columns.get(i).type()) {
                    case BOOLEAN -> next.getBoolean(i, 0);
                    // Parquet has no 8- or 16-bit values, so these come as 32-bit integers and are
                    // narrowed by the cast.
                    case INT8 -> (byte) next.getInteger(i, 0);
                    case INT16 -> (short) next.getInteger(i, 0);
                    case INT32 -> next.getInteger(i, 0);
                    case INT64 -> next.getLong(i, 0);
                    case FLOAT -> next.getFloat(i, 0);
                    case DOUBLE -> next.getDouble(i, 0);
                    case STRING -> next.getString(i, 0);
                    case UUID -> uuid(next.getBinary(i, 0).toByteBuffer());
                    // BYTE_ARRAY and any other type are returned as the raw bytes of the binary
                    // value.
                    default -> next.getBinary(i, 0).getBytes();
                });
            }
            res.add(row);
            // Advancing after each row keeps next one record ahead: with 3 records and batchSize
            // 2, the first call returns 2 rows and hasNext stays true.
            next = reader.read();
        }
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException {
        try {
            reader.close();
        } finally {
            if (tempFile != null) {
                Files.delete(tempFile);
            }
        }
    }

    private static UUID uuid(ByteBuffer bytes) {
        // The first 8 bytes form the most significant half, read big-endian as ByteBuffer does by
        // default.
        return new UUID(bytes.getLong(), bytes.getLong());
    }
}
