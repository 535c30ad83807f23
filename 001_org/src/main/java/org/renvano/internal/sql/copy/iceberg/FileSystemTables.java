/*
 * Finds and creates Iceberg tables that live at a path rather than in a named catalog. A path
 * without the S3 scheme goes to HadoopTables. An S3 path gets an S3TableOperations, which reads
 * version-hint.text to learn the current version and loads v<N>.metadata.json from the same
 * metadata folder. Callers run find first and call create only when find returned null.
 */
package org.renvano.internal.sql.copy.iceberg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.BaseTable;
import org.apache.iceberg.LocationProviders;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableMetadataParser;
import org.apache.iceberg.TableOperations;
import org.apache.iceberg.aws.s3.S3FileIO;
import org.apache.iceberg.aws.s3.S3FileIOAwsClientFactory;
import org.apache.iceberg.aws.s3.S3FileIOProperties;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.apache.iceberg.hadoop.HadoopTables;
import org.apache.iceberg.io.FileIO;
import org.apache.iceberg.io.InputFile;
import org.apache.iceberg.io.LocationProvider;
import org.apache.iceberg.types.Types;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.lang.ErrorGroups;
import org.jetbrains.annotations.Nullable;
import org.renvano.internal.sql.copy.s3.S3ClientFactory;
import org.renvano.internal.sql.copy.s3.S3Utils;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * Iceberg tables at paths, in a file-system catalog. On the local file system that is Iceberg's {@link HadoopTables}; an
 * {@code s3://} table keeps the same layout ({@code metadata/v<N>.metadata.json} and {@code metadata/version-hint.text})
 * through Iceberg's S3 file IO with the COPY command's S3 client. S3 cannot rename, so a commit writes the next version
 * (which fails if another writer wrote it first), then the hint.
 */
final class FileSystemTables {
    private FileSystemTables() {
    }

    /**
     * The table at the path.
     *
     * @param path Location of the table.
     * @param properties Properties of the COPY command.
     * @return Table, or null if there is none.
     */
    static @Nullable Table find(String path, Map<String, String> properties) {
        if (!S3Utils.isS3Scheme(path)) {
            HadoopTables tables = new HadoopTables(new Configuration());

            // exists is checked first so that a missing table comes back as null instead of
            // failing in load.
            return tables.exists(path) ? tables.load(path) : null;
        }
        S3TableOperations ops = new S3TableOperations(path, properties);

        // The constructor already refreshed, so a null current means no version hint exists at
        // this path.
        return ops.current() == null ? null : new BaseTable(ops, path);
    }

    /**
     * Creates an unpartitioned table at the path.
     *
     * @param path Location of the table.
     * @param properties Properties of the COPY command.
     * @param schema Schema of the table.
     * @return Table.
     */
    static Table create(String path, Map<String, String> properties, Schema schema) {
        if (!S3Utils.isS3Scheme(path)) {
            return new HadoopTables(new Configuration()).create(schema, PartitionSpec.unpartitioned(), path);
        }
        S3TableOperations ops = new S3TableOperations(path, properties);

        // A null base matches only while no hint exists: if another writer created the table
        // between the caller's find and this constructor's refresh, current is set and commit
        // throws CommitFailedException. Otherwise this writes v1.metadata.json and a hint of 1.
        ops.commit(null, TableMetadata.newTableMetadata(schema, PartitionSpec.unpartitioned(), path, Map.of()));
        return new BaseTable(ops, path);
    }

    /**
     * A column of the table's schema, found without regard to case.
     *
     * @param schema Schema of the table.
     * @param name Column name.
     * @param path Location of the table.
     * @return Column.
     */
    static Types.NestedField field(Schema schema, String name, String path) {
        // Matching ignores case, so a source column named "id" finds the table's "ID".
        Types.NestedField field = schema.caseInsensitiveFindField(name);

        if (field == null) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR, "Column {} not found in {}", name, path);
        }
        return field;
    }

    /** Operations of a table on S3 in the file-system layout. */
    private static class S3TableOperations implements TableOperations {
        private final String location;
        private final S3FileIO io;
        /**
         * Last metadata read; null while the location has no hint. commit compares a base against
         * it by identity.
         */
        private TableMetadata current;
        /**
         * Number in the hint last read, 0 before any; commit writes version + 1.
         */
        private int version;

        S3TableOperations(String location, Map<String, String> properties) {
            this.location = location;
            Map<String, String> ioProperties = new HashMap<>(properties);

            // S3FileIO makes its clients through the factory class named here, which receives
            // these same properties.
            ioProperties.put(S3FileIOProperties.CLIENT_FACTORY, S3Clients.class.getName());
            io = new S3FileIO();
            io.initialize(ioProperties);
            refresh();
        }

        @Override
        public TableMetadata current() {
            return current;
        }

        @Override
        public TableMetadata refresh() {
            InputFile hint = io.newInputFile(metadataFileLocation("version-hint.text"));

            if (hint.exists()) {
                try (InputStream in = hint.newStream()) {
                    // The hint holds only the number, and trim drops a trailing newline; with "3"
                    // the next line loads v3.metadata.json.
                    version = Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                current = TableMetadataParser.read(io, metadataFileLocation("v" + version + ".metadata.json"));
            }
            return current;
        }

        @Override
        public void commit(TableMetadata base, TableMetadata metadata) {
            // Identity check: a caller must pass the exact metadata object it last got from
            // current(), otherwise the table is taken as changed.
            if (base != current) {
                throw new CommitFailedException("Table at %s changed since it was read", location);
            }
            // The metadata file is written before the hint, so the hint never names a version not
            // yet written; from version 3 this writes v4.metadata.json, then the hint "4".
            TableMetadataParser.write(metadata, io.newOutputFile(metadataFileLocation("v" + (version + 1) + ".metadata.json")));
            try (OutputStream out = io.newOutputFile(metadataFileLocation("version-hint.text")).createOrOverwrite()) {
                out.write(String.valueOf(version + 1).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Re-reads the hint and the new file so that current and version match what was just
            // written.
            refresh();
        }

        @Override
        public FileIO io() {
            return io;
        }

        @Override
        public String metadataFileLocation(String fileName) {
            return location + "/metadata/" + fileName;
        }

        @Override
        public LocationProvider locationProvider() {
            // Uses the current metadata, so a table must exist here, as it does after create,
            // before data locations are asked for.
            return LocationProviders.locationsFor(current.location(), current.properties());
        }
    }

    /** Clients of Iceberg's S3 file IO, made from the COPY command's properties as those of the CSV files. */
    public static class S3Clients implements S3FileIOAwsClientFactory {
        /**
         * Public, with an implicit no-argument constructor, because S3FileIO creates it from its
         * class name; the id serves the Serializable contract of the factory interface.
         */
        private static final long serialVersionUID = 1L;

        private HashMap<String, String> properties;

        @Override
        public void initialize(Map<String, String> properties) {
            this.properties = new HashMap<>(properties);
        }

        @Override
        public S3Client s3() {
            return S3ClientFactory.client(properties);
        }

        @Override
        public S3AsyncClient s3Async() {
            throw new UnsupportedOperationException("No asynchronous S3 client");
        }
    }
}
