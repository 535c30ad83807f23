/*
 * Holds one replicated source cluster's settings and progress as an immutable value and converts
 * it to and from the byte form kept in the MetaStorage. Instances are made only through the nested
 * builder, either fresh via builder() or seeded from an existing entry via toBuilder(). An update
 * therefore copies an entry into a builder, changes some fields and builds a new entry.
 * toByteArray and fromByteArray write and read the same fields in the same order. equals and
 * hashCode both cover all eleven fields.
 */
package org.renvano.internal.dcr.metastorage;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.tostring.S;
import org.renvano.internal.dcr.ReplicationStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Class represents an entry stored in the MetaStorage. An entry describes external cluster that needs to be replicated.
 */
public class ReplicationEntry {

    /**
     * Source cluster address.
     */
    private final String sourceClusterAddress;

    /**
     * Auth config.
     */
    @Nullable
    private final AuthConfigEntry authConfig;

    /**
     * SSL config.
     */
    @Nullable
    private final SslConfigEntry sslConfig;

    /**
     * Source cluster name.
     */
    private final String sourceClusterName;

    /**
     * DCR Node.
     */
    private final String workerNode;

    /**
     * Replication status.
     */
    private final ReplicationStatus status;

    /**
     * Replicated schema.
     */
    private final String schema;

    /**
     * Flush point. If flush point is defined, then table should not be replicated for records modified after flush point.
     */
    @Nullable
    private final Instant flushPoint;

    /**
     * Replication nodes list.
     */
    private final Set<String> replicationNodes;

    /**
     * Exception with which replication has been finished.
     */
    @Nullable
    private final ExceptionEntry exception;

    /**
     * Replication status per table.
     */
    @Nullable
    private final Map<String, ReplicationStatus> tableStatuses;

    /**
     * Only the builder calls this, with copies of its set and map, so a reused builder does not
     * change a built entry.
     */
    private ReplicationEntry(String sourceClusterAddress, @Nullable AuthConfigEntry authConfig, @Nullable SslConfigEntry sslConfig,
            String sourceClusterName, String workerNode, @Nullable String schema, @Nullable Instant flushPoint,
            Set<String> replicationNodes, ReplicationStatus status, @Nullable ExceptionEntry exception,
            @Nullable Map<String, ReplicationStatus> tableStatuses) {
        this.sourceClusterAddress = sourceClusterAddress;
        this.authConfig = authConfig;
        this.sslConfig = sslConfig;
        this.sourceClusterName = sourceClusterName;
        this.workerNode = workerNode;
        this.schema = schema;
        this.flushPoint = flushPoint;
        this.replicationNodes = replicationNodes;
        this.status = status;
        this.exception = exception;
        this.tableStatuses = tableStatuses;
    }

    public String sourceClusterAddress() {
        return sourceClusterAddress;
    }

    public @Nullable AuthConfigEntry authConfig() {
        return authConfig;
    }

    public @Nullable SslConfigEntry sslConfig() {
        return sslConfig;
    }

    public String sourceClusterName() {
        return sourceClusterName;
    }

    public String workerNode() {
        return workerNode;
    }

    public String schema() {
        return schema;
    }

    public ReplicationStatus replicationStatus() {
        return status;
    }

    /**
     * Returns the set the entry holds, not a copy; build() made it a private HashSet, so a caller
     * that modifies it changes this entry.
     */
    public Set<String> replicationNodes() {
        return replicationNodes;
    }

    /**
     * True only when the entry as a whole is REPLICATING and at least one table is still
     * REPLICATING. For example, an entry in REPLICATING with tables {A: STOPPED, B: REPLICATING}
     * gives true. The same entry gives false when every table is STOPPED or the map is empty.
     */
    public boolean isRunning() {
        return status == ReplicationStatus.REPLICATING && tableStatuses != null
                && tableStatuses.containsValue(ReplicationStatus.REPLICATING);
    }

    public @Nullable Instant flushPoint() {
        return flushPoint;
    }

    public @Nullable ExceptionEntry exceptionEntry() {
        return exception;
    }

    public Map<String, ReplicationStatus> tableStatuses() {
        return tableStatuses;
    }

    /**
     * Converts entry to byte array.
     *
     * @return Byte array.
     */
    public byte[] toByteArray() {
        MetaStoreByteArrayBuilder builder = new MetaStoreByteArrayBuilder();
        // An absent flush point is written as -1, so the long field is always present; a real
        // point is written as epoch milliseconds.
        long encodedFlushPoint = flushPoint != null ? flushPoint.toEpochMilli() : -1;

        // The field order here is the layout that fromByteArray reads back step by step. Adding,
        // removing or reordering a field needs the same change there and changes how entries
        // already stored are read. Absent auth, SSL and exception parts are written as empty byte
        // arrays. Status is written as its enum ordinal, so reordering ReplicationStatus constants
        // would change the meaning of stored entries.
        return builder
                .appendString(sourceClusterAddress)
                .appendByteArray(authConfig != null ? authConfig.toByteArray() : new byte[0])
                .appendByteArray(sslConfig != null ? sslConfig.toByteArray() : new byte[0])
                .appendString(sourceClusterName)
                .appendNullableString(workerNode)
                .appendNullableString(schema)
                .appendInt(status.ordinal())
                .appendLong(encodedFlushPoint)
                .appendNullableMap(tableStatuses)
                .appendByteArray(exception != null ? exception.toByteArray() : new byte[0])
                .appendCollection(replicationNodes)
                .build();
    }

    /**
     * Starts from the builder defaults: STOPPED status, no replication nodes, an empty table map,
     * and every other field null.
     */
    public static ReplicationEntryBuilder builder() {
        return new ReplicationEntryBuilder();
    }

    /**
     * Seeds a builder with every field of this entry; the builder copies the node set and table
     * map into its own collections, so later edits to the builder never reach this entry.
     */
    public ReplicationEntryBuilder toBuilder() {
        return new ReplicationEntryBuilder()
                .sourceClusterAddress(sourceClusterAddress)
                .authConfig(authConfig)
                .sslConfig(sslConfig)
                .sourceClusterName(sourceClusterName)
                .workerNode(workerNode)
                .schema(schema)
                .replicationNodes(replicationNodes)
                .flushPoint(flushPoint)
                .status(status)
                .exception(exception)
                .tableStatuses(tableStatuses);
    }

    /**
     * Converts parts to {@link ReplicationEntry}.
     *
     * @param arr Parts array.
     * @return Replication entry.
     */
    public static ReplicationEntry fromByteArray(byte[] arr) {
        // The reader must consume fields in exactly the order toByteArray appended them, since
        // each read takes the next field from the array.
        MetaStoreByteArrayReader reader = new MetaStoreByteArrayReader(arr);
        ReplicationEntryBuilder builder = builder().sourceClusterAddress(reader.readString());
        byte[] authConfigBytes = reader.readByteArray();
        // A zero-length part means the config was absent when encoded, so the builder keeps null
        // for it; the SSL and exception parts below follow the same rule.
        if (authConfigBytes.length > 0) {
            builder.authConfig(AuthConfigEntry.fromByteArray(authConfigBytes));
        }
        byte[] sslConfigBytes = reader.readByteArray();
        if (sslConfigBytes.length > 0) {
            builder.sslConfig(SslConfigEntry.fromByteArray(sslConfigBytes));
        }

        // The status int is used as an index into ReplicationStatus.values(), so a stored ordinal
        // outside the current constant range throws ArrayIndexOutOfBoundsException.
        builder
                .sourceClusterName(reader.readString())
                .workerNode(reader.readNullableString())
                .schema(reader.readNullableString())
                .status(ReplicationStatus.values()[reader.readInt()]);

        long flushPointLong = reader.readLong();
        // Any non-positive value decodes as null, which covers the -1 written for a missing flush
        // point.
        Instant flushPoint = flushPointLong > 0 ? Instant.ofEpochMilli(flushPointLong) : null;
        builder.flushPoint(flushPoint)
                .tableStatuses(reader.readNullableMap());

        byte[] exceptionBytes = reader.readByteArray();
        if (exceptionBytes.length > 0) {
            builder.exception(ExceptionEntry.fromByteArray(exceptionBytes));
        }

        // Nodes are collected into a set here, and the builder then copies them into its own
        // HashSet.
        ReplicationEntry replicationEntry = builder.replicationNodes(reader.readCollection(Collectors.toSet())).build();

        // With assertions enabled, bytes left over after the last field fail here, which exposes a
        // layout mismatch between writer and reader.
        assert !reader.hasNext();

        return replicationEntry;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ReplicationEntry that = (ReplicationEntry) o;

        // Compares the same eleven fields that hashCode hashes; a new field has to go into both
        // methods to keep them consistent.
        if (!Objects.equals(workerNode, that.workerNode)) {
            return false;
        }
        if (status != that.status) {
            return false;
        }
        if (!Objects.equals(sourceClusterAddress, that.sourceClusterAddress)) {
            return false;
        }
        if (!Objects.equals(authConfig, that.authConfig)) {
            return false;
        }
        if (!Objects.equals(sslConfig, that.sslConfig)) {
            return false;
        }
        if (!Objects.equals(sourceClusterName, that.sourceClusterName)) {
            return false;
        }
        if (!Objects.equals(schema, that.schema)) {
            return false;
        }
        if (!Objects.equals(flushPoint, that.flushPoint)) {
            return false;
        }
        if (!Objects.equals(tableStatuses, that.tableStatuses)) {
            return false;
        }
        if (!Objects.equals(replicationNodes, that.replicationNodes)) {
            return false;
        }
        return Objects.equals(exception, that.exception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceClusterAddress, authConfig, sslConfig, sourceClusterName, workerNode, status, schema,
                flushPoint, replicationNodes, exception, tableStatuses);
    }

    @Override
    public String toString() {
        return S.toString(this);
    }

    /**
     * Replication entry builder.
     */
    public static class ReplicationEntryBuilder {

        private String sourceClusterAddress;
        @Nullable
        private AuthConfigEntry authConfig;
        @Nullable
        private SslConfigEntry sslConfig;
        private String sourceClusterName;
        private String workerNode;
        private String schema;
        @Nullable
        private Instant flushPoint;
        /**
         * Default status, so an entry built without a call to status() is STOPPED.
         */
        private ReplicationStatus status = ReplicationStatus.STOPPED;
        /**
         * Final and reused: the setters clear and refill it rather than keeping the caller's set,
         * and build() copies it again.
         */
        private final Set<String> replicationNodes = new HashSet<>();
        @Nullable
        private ExceptionEntry exceptionEntry;
        @Nullable
        private Map<String, ReplicationStatus> tableStatuses = new HashMap<>();

        public ReplicationEntryBuilder sourceClusterAddress(String sourceClusterAddress) {
            this.sourceClusterAddress = sourceClusterAddress;

            return this;
        }

        public ReplicationEntryBuilder authConfig(@Nullable AuthConfigEntry authConfig) {
            this.authConfig = authConfig;

            return this;
        }

        public ReplicationEntryBuilder sslConfig(@Nullable SslConfigEntry sslConfig) {
            this.sslConfig = sslConfig;

            return this;
        }

        public ReplicationEntryBuilder sourceClusterName(String sourceClusterName) {
            this.sourceClusterName = sourceClusterName;

            return this;
        }

        public ReplicationEntryBuilder workerNode(String workerNode) {
            this.workerNode = workerNode;

            return this;
        }

        public ReplicationEntryBuilder schema(String schema) {
            this.schema = schema;

            return this;
        }

        public ReplicationEntryBuilder flushPoint(@Nullable Instant flushPoint) {
            this.flushPoint = flushPoint;

            return this;
        }

        /**
         * Replaces rather than adds: the set is cleared first, and null leaves it empty.
         */
        public ReplicationEntryBuilder replicationNodes(@Nullable Set<String> replicationNodes) {
            this.replicationNodes.clear();

            if (replicationNodes != null) {
                this.replicationNodes.addAll(replicationNodes);
            }

            return this;
        }

        public ReplicationEntryBuilder replicationNodes(String... replicationNodes) {
            // Set.of throws IllegalArgumentException on duplicate names and NullPointerException
            // on a null name.
            return replicationNodes(Set.of(replicationNodes));
        }

        public ReplicationEntryBuilder status(ReplicationStatus status) {
            this.status = status;

            return this;
        }

        public ReplicationEntryBuilder exception(@Nullable ExceptionEntry exceptionEntry) {
            this.exceptionEntry = exceptionEntry;

            return this;
        }

        /**
         * Replaces the whole map; null yields an empty map, not null.
         */
        public ReplicationEntryBuilder tableStatuses(@Nullable Map<String, ReplicationStatus> tableStatuses) {
            this.tableStatuses.clear();

            if (tableStatuses != null) {
                this.tableStatuses.putAll(tableStatuses);
            }

            return this;
        }

        public ReplicationEntry build() {
            // Only the source address and name are checked. The worker node, schema, flush point
            // and optional configs may stay null, which toByteArray handles through its
            // nullable-string, -1 and empty-array encodings.
            Objects.requireNonNull(sourceClusterAddress, "Source cluster address must not be null.");
            Objects.requireNonNull(sourceClusterName, "Source cluster name must not be null.");

            return new ReplicationEntry(
                    sourceClusterAddress,
                    authConfig,
                    sslConfig,
                    sourceClusterName,
                    workerNode,
                    schema,
                    flushPoint,
                    new HashSet<>(replicationNodes),
                    status,
                    exceptionEntry,
                    new HashMap<>(tableStatuses)
            );
        }
    }
}
