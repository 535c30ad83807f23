/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.events;

import org.apache.ignite3.internal.event.EventParameters;
import org.jetbrains.annotations.Nullable;

/** Parameters of {@link ClusterManagerGroupEvent#BEFORE_START_RAFT_GROUP}. */
public class BeforeStartRaftGroupEventParameters implements EventParameters {
    @Nullable
    private final String initialClusterConfig;

    public BeforeStartRaftGroupEventParameters(@Nullable String initialClusterConfig) {
        this.initialClusterConfig = initialClusterConfig;
    }

    /** The cluster configuration (HOCON) the cluster is initialized with on its first start; null on a restart. */
    public @Nullable String initialClusterConfig() {
        return initialClusterConfig;
    }
}
