/*
 * Writes rows as delimited text to a local file or an S3 location, using the COPY properties for
 * delimiter, charset and header. Each value becomes a string: null stays null, byte arrays become
 * hex and anything else uses toString. When a header is requested, the column names are written
 * once, just before the first batch, so a copy that sends no batches produces no header. close
 * releases the underlying stream.
 */
package org.renvano.internal.sql.copy.csv;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.renvano.internal.sql.copy.Writer;
import org.renvano.internal.sql.copy.s3.S3ClientFactory;
import org.renvano.internal.sql.copy.s3.S3Utils;

/**
 * Writer to csv file.
 */
public class CsvWriter implements Writer {
    private final ICSVWriter writer;
    /**
     * Columns passed in from the reader; used only to produce header names.
     */
    private final List<Column> columns;
    /**
     * Pending-header flag: set from the header property and cleared after the first writeAll, so
     * names are written at most once.
     */
    private boolean header;

    /**
     * Writer constructor.
     *
     * @param location  Location path.
     * @param properties Csv properties.
     * @param columns Target table columns.
     * @throws IOException If fails to initialize.
     */
    public CsvWriter(CopyLocationPath location, Map<String, String> properties, List<Column> columns) throws IOException {
        // As in the reader, only the first character of the delimiter property counts.
        char delimiter = properties.getOrDefault(CsvProperties.DELIMITER.key(), CsvProperties.DELIMITER.defaultValue()).charAt(0);
        Charset charset = Charset.forName(properties.getOrDefault(CsvProperties.CHARSET.key(), CsvProperties.CHARSET.defaultValue()));
        header = Boolean.parseBoolean(properties.getOrDefault(CsvProperties.HEADER.key(), CsvProperties.HEADER.defaultValue()));
        this.columns = columns;

        // The separator reaches the output through this parser, which the built writer uses to
        // format each line.
        CSVParser parser = new CSVParserBuilder()
                .withSeparator(delimiter)
                .withFieldAsNull(CSVReaderNullFieldIndicator.BOTH)
                .build();

        writer = new CSVWriterBuilder(getWriterForPath(location.path(), charset, properties))
                .withParser(parser)
                .build();
    }

    /** {@inheritDoc} */
    @Override
    public void writeAll(List<List<?>> batch) {
        if (header) {
            // The false flag tells opencsv not to quote every field; the names go through the same
            // conversion as data, so they share the delimiter and quoting rules.
            writer.writeAll(toStringLines(toColumnNames(columns)), false);
            header = false;
        }

        writer.writeAll(toStringLines(batch), false);
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws Exception {
        writer.close();
    }

    /**
     * The charset is applied only to local files; S3 paths are opened through S3ClientFactory with
     * the full property map.
     */
    private java.io.Writer getWriterForPath(String path, Charset charset, Map<String, String> properties) throws IOException {
        if (S3Utils.isS3Scheme(path)) {
            return S3ClientFactory.getOutputStreamWriter(path, properties);
        }
        return Files.newBufferedWriter(Paths.get(path), charset);
    }

    /**
     * Convert list to csv entities.
     *
     * @param batch Batch of object for conversion.
     * @return CsvList.
     */
    private List<String[]> toStringLines(List<List<?>> batch) {
        List<String[]> result = new ArrayList<>(batch.size());

        for (List<?> objects : batch) {
            String[] arr = new String[objects.size()];

            for (int i = 0; i < objects.size(); i++) {
                // Byte arrays are hex encoded with lowercase digits, so {0x0A, (byte) 0xFF}
                // becomes "0aff"; other non-null values use toString.
                arr[i] = objects.get(i) == null ? null : objects.get(i) instanceof byte[]
                        ? HexFormat.of().formatHex((byte[]) objects.get(i)) : objects.get(i).toString();
            }
            result.add(arr);
        }

        return result;
    }

    /**
     * Convert column list to names list.
     *
     * @param columns Target table columns.
     * @return Names list.
     */
    private List<List<?>> toColumnNames(List<Column> columns) {
        // The names are wrapped as a single row so they can pass through toStringLines like data;
        // columns id and name give one record with the fields "id" and "name".
        ArrayList<Object> columnNames = new ArrayList<>(columns.size());

        for (Column column : columns) {
            columnNames.add(column.name());
        }

        return List.of(columnNames);
    }
}
