/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.raft;

import java.util.UUID;
import org.apache.ignite3.internal.cluster.management.ClusterState;
import org.apache.ignite3.internal.cluster.management.ClusterTag;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.properties.IgniteProductVersion;

/** The join of a node to its cluster, through the join validation. */
public final class ClusterJoin {
    private ClusterJoin() {
    }

    /**
     * Initializes the cluster if it is not yet (the first node of a one-node cluster does), validates the node's join
     * and completes it, then puts the node into the logical topology.
     *
     * @throws IllegalStateException With the validation's error if the join is refused.
     */
    public static void join(ValidationManager validationManager, LogicalNode node) {
        ClusterStateStorageManager storage = validationManager.storage;
        if (storage.getClusterState() == null) {
            storage.putClusterState(new ClusterState(new ClusterTag(UUID.randomUUID()),
                    IgniteProductVersion.CURRENT_VERSION));
        }
        ClusterState state = storage.getClusterState();
        ValidationResult result = validationManager.validateNode(state, node, IgniteProductVersion.CURRENT_VERSION,
                state.clusterTag());
        if (result.isValid()) {
            result = validationManager.completeValidation(node);
        }
        if (!result.isValid()) {
            throw new IllegalStateException(result.errorDescription());
        }
        validationManager.logicalTopology.putNode(node);
    }
}
