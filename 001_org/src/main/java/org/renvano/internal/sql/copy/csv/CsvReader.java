/*
 * Reads delimited text records from a local file or an S3 location into rows of strings, applying
 * the COPY properties for delimiter, charset, header, null marker and trimming. The constructor
 * builds an opencsv reader over the source and, when a header is requested, consumes the first
 * record to name the columns. hasNext and nextBatch then share one record iterator, so the header
 * record is never returned as data. Every cell stays a string or null, and close releases the
 * underlying stream.
 */
package org.renvano.internal.sql.copy.csv;

import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.schema.Column;
import org.apache.ignite3.internal.sql.engine.prepare.copy.CopyLocationPath;
import org.apache.ignite3.sql.ColumnType;
import org.renvano.internal.sql.copy.Reader;
import org.renvano.internal.sql.copy.s3.S3ClientFactory;
import org.renvano.internal.sql.copy.s3.S3Utils;

/**
 * Reader from CSV format.
 */
public class CsvReader implements Reader {
    private final CSVReader reader;
    /**
     * Single iterator shared by hasNext and nextBatch; it has already moved past the header record
     * when one was read.
     */
    private final Iterator<String[]> iterator;
    private final List<Column> columns;
    /**
     * Cell text that stands for SQL NULL; when it is null, processRow returns rows untouched, so
     * trimming is skipped as well.
     */
    private final String nullstring;
    private final boolean trim;

    /**
     * Csv reader constructor.
     *
     * @param location CSV file location.
     * @param properties Specified properties (delimiter, charset, header, null, trim).
     */
    public CsvReader(CopyLocationPath location, Map<String, String> properties) throws IOException {
        // Only the first character of the delimiter property is used, so ";;" acts as ';'.
        char delimiter = properties.getOrDefault(CsvProperties.DELIMITER.key(), CsvProperties.DELIMITER.defaultValue())
                .charAt(0);
        Charset charset = Charset.forName(properties.getOrDefault(CsvProperties.CHARSET.key(), CsvProperties.CHARSET.defaultValue()));
        boolean header = Boolean.parseBoolean(properties.getOrDefault(CsvProperties.HEADER.key(), CsvProperties.HEADER.defaultValue()));

        nullstring = properties.getOrDefault(CsvProperties.NULL.key(), CsvProperties.NULL.defaultValue());
        trim = Boolean.parseBoolean(properties.getOrDefault(CsvProperties.TRIM.key(), CsvProperties.TRIM.defaultValue()));

        // With BOTH, opencsv gives null for empty fields whether quoted or not, so an empty cell
        // reaches processRow as null and not as "".
        CSVParser parser = new CSVParserBuilder()
                .withSeparator(delimiter)
                .withFieldAsNull(CSVReaderNullFieldIndicator.BOTH)
                .build();

        reader = new CSVReaderBuilder(getReaderForPath(location.path(), charset, properties))
                .withCSVParser(parser)
                .build();

        iterator = reader.iterator();
        // A header flag on an empty file gives no columns.
        columns = header && iterator.hasNext() ? headerColumns(iterator.next()) : List.of();
    }

    /**
     * Columns named by the file's header; none without a header.
     *
     * @return Columns of strings.
     */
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
    public List<List<?>> nextBatch(int batchSize) throws IOException {
        try {
            List<List<?>> res = new ArrayList<>();

            for (int i = 0; i < batchSize; i++) {
                if (!iterator.hasNext()) {
                    return res;
                }

                // Arrays.asList wraps the processed array without copying it, giving a fixed-size
                // row.
                res.add(Arrays.asList(processRow(iterator.next())));
            }
            return res;
        } catch (Exception ex) {
            // Any failure while reading or parsing, including unchecked ones thrown by the
            // iterator, is reported as an IOException.
            throw new IOException(ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws Exception {
        reader.close();
    }

    /**
     * The charset is applied only to local files; S3 paths are opened through S3ClientFactory with
     * the full property map.
     */
    private java.io.Reader getReaderForPath(String path, Charset charset, Map<String, String> properties) throws IOException {
        if (S3Utils.isS3Scheme(path)) {
            return S3ClientFactory.getInputStreamReader(path, properties);
        }
        return Files.newBufferedReader(Paths.get(path), charset);
    }

    private static List<Column> headerColumns(String[] names) {
        // Each header cell becomes a nullable STRING column with surrounding spaces removed;
        // String.valueOf turns a null header cell into the name "null".
        return Arrays.stream(names).map(name -> new Column(String.valueOf(name).trim(), ColumnType.STRING, true))
                .collect(Collectors.toList());
    }

    /**
     * Process row with null/trim, etc params.
     *
     * @param row Source row.
     * @return Processed row.
     */
    private String[] processRow(String[] row) {
        if (nullstring == null) {
            return row;
        }

        // Cells are changed in place, and trimming runs before the null-string check, so with trim
        // on and a null string of "NULL" the cell " NULL " becomes null. Null cells from the
        // parser are left as they are.
        for (int i = 0; i < row.length; i++) {
            if (row[i] != null) {
                row[i] = processTrim(row[i]);
                row[i] = processNullString(row[i]);
            }
        }

        return row;
    }

    private String processNullString(String val) {
        return nullstring.equals(val) ? null : val;
    }

    private String processTrim(String val) {
        return trim ? val.trim() : val;
    }
}
