/*
 * Describes how to reach a source cluster for a replication: its address, optional auth and SSL
 * settings, and an optional set of nodes that may run it. Instances come only from the builder,
 * either directly or through fromEntry, which fills the connection settings from a stored
 * replication entry. Equality and hashing use the address, auth, SSL settings and node set, but
 * not the name.
 */
package org.renvano.internal.dcr;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.renvano.internal.dcr.metastorage.ReplicationEntry;
import org.jetbrains.annotations.Nullable;

public class ReplicationOptions {
    private final String name;

    private final String sourceClusterAddress;

    @Nullable
    private final AuthConfig authConfig;

    @Nullable
    private final SslConfig sslConfig;

    /**
     * Never null on a built object: the builder always passes a copy of its own set, which is
     * empty when no nodes were given.
     */
    private final Set<String> replicationNodes;

    private ReplicationOptions(
            String name,
            String sourceClusterAddress,
            @Nullable AuthConfig authConfig,
            @Nullable SslConfig sslConfig,
            Set<String> replicationNodes
    ) {
        this.name = name;
        this.sourceClusterAddress = sourceClusterAddress;
        this.authConfig = authConfig;
        this.sslConfig = sslConfig;
        this.replicationNodes = replicationNodes;
    }

    public String name() {
        return name;
    }

    public String sourceClusterAddress() {
        return sourceClusterAddress;
    }

    @Nullable
    public AuthConfig authConfig() {
        return authConfig;
    }

    @Nullable
    public SslConfig sslConfig() {
        return sslConfig;
    }

    public Set<String> replicationNodes() {
        return replicationNodes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReplicationOptions that = (ReplicationOptions) o;
        // The name takes no part, so options for differently named replications with the same
        // connection settings and nodes are equal.
        return Objects.equals(sourceClusterAddress, that.sourceClusterAddress) && Objects.equals(authConfig,
                that.authConfig) && Objects.equals(sslConfig, that.sslConfig) && Objects.equals(replicationNodes,
                that.replicationNodes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceClusterAddress, authConfig, sslConfig, replicationNodes);
    }

    /**
     * Only the address, auth and SSL settings come from the entry, so name stays null and the node
     * set empty; an entry without a source address fails in build with a NullPointerException.
     */
    public static ReplicationOptions fromEntry(ReplicationEntry entry) {
        return builder()
                .sourceClusterAddress(entry.sourceClusterAddress())
                .authConfig(AuthConfig.fromEntry(entry.authConfig()))
                .sslConfig(SslConfig.fromEntry(entry.sslConfig()))
                .build();
    }

    public static ReplicationOptionsBuilder builder() {
        return new ReplicationOptionsBuilder();
    }

    public static class ReplicationOptionsBuilder {
        private String name;

        private String sourceClusterAddress;

        @Nullable
        private AuthConfig authConfig;

        @Nullable
        private SslConfig sslConfig;

        /**
         * Final and created once, so the replicationNodes setter changes its contents in place
         * rather than replacing the set.
         */
        private final Set<String> replicationNodes = new HashSet<>();

        /**
         * Sets replication name.
         *
         * @param name Replication name.
         */
        public ReplicationOptionsBuilder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Connection address to the source cluster.
         *
         * @param sourceClusterAddress Source cluster address.
         */
        public ReplicationOptionsBuilder sourceClusterAddress(String sourceClusterAddress) {
            this.sourceClusterAddress = sourceClusterAddress;
            return this;
        }

        /**
         * Auth config to the source cluster.
         *
         * @param authConfig Auth config.
         */
        public ReplicationOptionsBuilder authConfig(@Nullable AuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        /**
         * SSL config to the source cluster.
         *
         * @param sslConfig SSL config.
         */
        public ReplicationOptionsBuilder sslConfig(@Nullable SslConfig sslConfig) {
            this.sslConfig = sslConfig;
            return this;
        }

        /**
         * Optional nodes to run replication on. {@code null} leaves the set empty.
         *
         * @param replicationNodes Optional list of target worker nodes
         */
        public ReplicationOptionsBuilder replicationNodes(@Nullable Set<String> replicationNodes) {
            // Clearing first makes each call a replacement rather than a merge: calling it with
            // {a} and then {b} leaves just {b}.
            this.replicationNodes.clear();
            if (replicationNodes != null) {
                this.replicationNodes.addAll(replicationNodes);
            }
            return this;
        }

        /** Method to build {@link ReplicationOptions}. */
        public ReplicationOptions build() {
            // Only the address is required; name, auth and SSL config may stay null.
            Objects.requireNonNull(sourceClusterAddress, "Source cluster address must not be null.");
            // The node set is copied, so later builder calls do not change options already built.
            return new ReplicationOptions(name, sourceClusterAddress, authConfig, sslConfig, new HashSet<>(replicationNodes));
        }
    }
}
