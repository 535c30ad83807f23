/*
 * Holds a read-only snapshot of one replication: the source address and connection settings, the
 * clusters and worker node involved, its overall and per-table status, initial-scan progress and
 * the recorded failure. Instances come from the constructor or from the nested builder, which
 * checks that name, source address, both cluster names, worker node and status are set before
 * constructing. Equality and hashing compare every field except the exception, so two snapshots
 * that differ only in their failure are equal.
 */
package org.renvano.internal.dcr;

import java.util.Map;
import java.util.Objects;

import org.renvano.internal.dcr.exception.ReplicationException;
import org.jetbrains.annotations.Nullable;

public class ReplicationInfo {
    private final String name;

    private final String sourceClusterAddress;

    @Nullable
    private final AuthConfig authConfig;

    @Nullable
    private final SslConfig sslConfig;

    private final String sourceClusterName;

    private final String targetClusterName;

    private final String workerNodeName;

    @Nullable
    private final String schemaName;

    private final ReplicationStatus status;

    @Nullable
    private final ReplicationException exception;

    /**
     * Whole percentage; the builder leaves it at 0 unless set.
     */
    private final int fstProgress;

    /**
     * May be null when built without calling the builder's tableStatuses setter, since build does
     * not check it.
     */
    private final Map<String, ReplicationStatus> tableStatuses;

    /**
     * Constructor.
     */
    public ReplicationInfo(
            String name,
            String sourceClusterAddress,
            @Nullable AuthConfig authConfig,
            @Nullable SslConfig sslConfig,
            String sourceClusterName,
            String targetClusterName,
            String workerNodeName,
            @Nullable String schemaName,
            ReplicationStatus status,
            int fstProgress,
            @Nullable ReplicationException exception,
            Map<String, ReplicationStatus> tableStatuses
    ) {
        // Fields are assigned as given, with no null checks; those checks are done only in the
        // builder's build.
        this.name = name;
        this.sourceClusterAddress = sourceClusterAddress;
        this.authConfig = authConfig;
        this.sslConfig = sslConfig;
        this.sourceClusterName = sourceClusterName;
        this.targetClusterName = targetClusterName;
        this.workerNodeName = workerNodeName;
        this.schemaName = schemaName;
        this.status = status;
        this.fstProgress = fstProgress;
        this.exception = exception;
        // The table status map is kept by reference, so later changes the caller makes to it show
        // through tableStatuses and affect equals and hashCode.
        this.tableStatuses = tableStatuses;
    }

    /** Replication name. */
    public String name() {
        return name;
    }

    /** Source cluster connection address. */
    public String sourceClusterAddress() {
        return sourceClusterAddress;
    }

    /** Auth config. */
    @Nullable
    public AuthConfig authConfig() {
        return authConfig;
    }

    /** SSL config. */
    @Nullable
    public SslConfig sslConfig() {
        return sslConfig;
    }

    /** Source cluster name. */
    public String sourceClusterName() {
        return sourceClusterName;
    }

    /** Target cluster name. */
    public String targetClusterName() {
        return targetClusterName;
    }

    /** Worker node name. */
    public String workerNodeName() {
        return workerNodeName;
    }

    /** Schema name to replicate. */
    public String schemaName() {
        // Returns null when no schema was given, since the builder does not require one.
        return schemaName;
    }

    /** Replication status. */
    public ReplicationStatus status() {
        return status;
    }

    /** Fst progress percent. */
    public int fstProgress() {
        return fstProgress;
    }

    /** The exception occurred during replication, if any. */
    @Nullable
    public ReplicationException exception() {
        return exception;
    }

    /** Replication status map grouped by table name. */
    public Map<String, ReplicationStatus> tableStatuses() {
        // Returns the map held since construction, which may be null.
        return tableStatuses;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals a plain ReplicationInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicationInfo that = (ReplicationInfo) o;
        // Objects.equals on fstProgress boxes both ints and compares their values; exception is
        // the one field not compared.
        return Objects.equals(name, that.name)
                && Objects.equals(sourceClusterAddress, that.sourceClusterAddress)
                && Objects.equals(authConfig, that.authConfig)
                && Objects.equals(sslConfig, that.sslConfig)
                && Objects.equals(sourceClusterName, that.sourceClusterName)
                && Objects.equals(targetClusterName, that.targetClusterName)
                && Objects.equals(schemaName, that.schemaName)
                && status == that.status
                && Objects.equals(workerNodeName, that.workerNodeName)
                && Objects.equals(fstProgress, that.fstProgress)
                && Objects.equals(tableStatuses, that.tableStatuses);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, leaving out exception, so equal objects hash alike.
        return Objects.hash(
                name,
                sourceClusterAddress,
                authConfig,
                sslConfig,
                sourceClusterName,
                targetClusterName,
                workerNodeName,
                schemaName,
                status,
                fstProgress,
                tableStatuses
        );
    }

    /**
     * Each call returns a fresh builder with every field unset and fstProgress at 0.
     */
    public static ReplicationInfoBuilder builder() {
        return new ReplicationInfoBuilder();
    }

    /**
     * Collects values through chained setters; a later call to a setter overwrites the earlier
     * value, and nothing is validated until build.
     */
    public static final class ReplicationInfoBuilder {
        private String name;

        private String sourceClusterAddress;

        @Nullable
        private AuthConfig authConfig;

        @Nullable
        private SslConfig sslConfig;

        private String sourceClusterName;

        private String targetClusterName;

        private String workerNodeName;

        private String schemaName;

        private ReplicationStatus status;

        private int fstProgress;

        @Nullable
        private ReplicationException exception;

        private Map<String, ReplicationStatus> tableStatuses;

        /**
         * Private, so a builder can only be obtained through ReplicationInfo.builder.
         */
        private ReplicationInfoBuilder() {
        }

        /**
         * Sets replication name.
         *
         * @param name Replication name.
         */
        public ReplicationInfoBuilder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Connection address to the source cluster.
         *
         * @param sourceClusterAddress Source cluster address.
         */
        public ReplicationInfoBuilder sourceClusterAddress(String sourceClusterAddress) {
            this.sourceClusterAddress = sourceClusterAddress;
            return this;
        }

        /**
         * Auth config to the source cluster.
         *
         * @param authConfig Auth config.
         */
        public ReplicationInfoBuilder authConfig(@Nullable AuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        /**
         * SSL config to the source cluster.
         *
         * @param sslConfig SSL config.
         */
        public ReplicationInfoBuilder sslConfig(@Nullable SslConfig sslConfig) {
            this.sslConfig = sslConfig;
            return this;
        }

        /**
         * Source cluster name.
         *
         * @param sourceClusterName Source cluster name.
         */
        public ReplicationInfoBuilder sourceClusterName(String sourceClusterName) {
            this.sourceClusterName = sourceClusterName;
            return this;
        }

        /**
         * Target cluster name.
         *
         * @param targetClusterName Target cluster name.
         */
        public ReplicationInfoBuilder targetClusterName(String targetClusterName) {
            this.targetClusterName = targetClusterName;
            return this;
        }

        /**
         * Worker node name.
         *
         * @param workerNodeName Worker node name.
         */
        public ReplicationInfoBuilder workerNodeName(String workerNodeName) {
            this.workerNodeName = workerNodeName;
            return this;
        }

        /**
         * Schema name to replicate.
         *
         * @param schemaName Schema name.
         */
        public ReplicationInfoBuilder schemaName(String schemaName) {
            this.schemaName = schemaName;
            return this;
        }

        /**
         * Sets replication status.
         *
         * @param status Replication status.
         */
        public ReplicationInfoBuilder status(ReplicationStatus status) {
            this.status = status;
            return this;
        }

        /**
         * Fst progress percent.
         *
         * @param fstProgress Fst progress percent.
         */
        public ReplicationInfoBuilder fstProgress(int fstProgress) {
            this.fstProgress = fstProgress;
            return this;
        }

        /**
         * Sets the exception which occurred during replication.
         *
         * @param e Exception occurred during replication.
         */
        public ReplicationInfoBuilder exception(@Nullable ReplicationException e) {
            // Passing null clears an exception set earlier.
            this.exception = e;
            return this;
        }

        /**
         * Table status map from tableName to its status.
         *
         * @param tableStatuses Table status map.
         */
        public ReplicationInfoBuilder tableStatuses(Map<String, ReplicationStatus> tableStatuses) {
            // Stored as given, so every object built afterwards shares this map.
            this.tableStatuses = tableStatuses;
            return this;
        }

        /** Method to build {@link ReplicationInfo}. */
        public ReplicationInfo build() {
            // These six must be set; a missing one fails with a NullPointerException without a
            // message. authConfig, sslConfig, schemaName, exception and tableStatuses pass through
            // even when null.
            Objects.requireNonNull(name);
            Objects.requireNonNull(sourceClusterAddress);
            Objects.requireNonNull(sourceClusterName);
            Objects.requireNonNull(targetClusterName);
            Objects.requireNonNull(workerNodeName);
            Objects.requireNonNull(status);

            // build reads the current fields each time, so one builder can produce several
            // objects; later setter calls affect only later builds, though all of them share the
            // same table status map.
            return new ReplicationInfo(
                    name,
                    sourceClusterAddress,
                    authConfig,
                    sslConfig,
                    sourceClusterName,
                    targetClusterName,
                    workerNodeName,
                    schemaName,
                    status,
                    fstProgress,
                    exception,
                    tableStatuses
            );
        }
    }
}
