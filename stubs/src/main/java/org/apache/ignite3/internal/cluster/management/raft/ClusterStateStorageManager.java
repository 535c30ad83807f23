/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.raft;

import org.apache.ignite3.internal.cluster.management.ClusterState;
import org.jetbrains.annotations.Nullable;

/** Keeps the cluster state once the cluster is initialized. */
public class ClusterStateStorageManager {
    /**
     * Held only in memory in this stub, unlike Ignite, which persists it.
     */
    private volatile @Nullable ClusterState state;

    /** The cluster state; null before the cluster is initialized. */
    public @Nullable ClusterState getClusterState() {
        return state;
    }

    /** Saves the cluster state. */
    public void putClusterState(ClusterState state) {
        this.state = state;
    }
}
