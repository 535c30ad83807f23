/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.raft;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.ignite3.internal.cluster.management.ClusterState;
import org.apache.ignite3.internal.cluster.management.ClusterTag;
import org.apache.ignite3.internal.cluster.management.topology.LogicalTopology;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.properties.IgniteProductVersion;
import org.jetbrains.annotations.Nullable;

/**
 * Validates joining nodes: a node is validated against the cluster state first, and its join is completed after;
 * only then does it enter the logical topology.
 */
public class ValidationManager {
    protected final ClusterStateStorageManager storage;

    protected final LogicalTopology logicalTopology;

    private final Set<String> validatedNodeIds = ConcurrentHashMap.newKeySet();

    public ValidationManager(ClusterStateStorageManager storage, LogicalTopology logicalTopology) {
        this.storage = storage;
        this.logicalTopology = logicalTopology;
    }

    /** Validates a node that asks to join: the cluster must be initialized, with its tag and version. */
    protected ValidationResult validateNode(
            @Nullable ClusterState state,
            LogicalNode node,
            IgniteProductVersion version,
            ClusterTag clusterTag
    ) {
        if (state == null) {
            return ValidationResult.errorResult("Cluster has not been initialized yet");
        }
        if (!state.clusterTag().equals(clusterTag)) {
            return ValidationResult.errorResult("Cluster tags do not match: " + clusterTag + ", cluster's "
                    + state.clusterTag());
        }
        if (!Objects.equals(state.version(), version)) {
            return ValidationResult.errorResult("Product versions do not match: " + version + ", cluster's "
                    + state.version());
        }
        validatedNodeIds.add(node.id());
        return ValidationResult.successfulResult();
    }

    /** Completes the join of a validated node. */
    protected ValidationResult completeValidation(LogicalNode node) {
        return validatedNodeIds.remove(node.id())
                ? ValidationResult.successfulResult()
                : ValidationResult.errorResult("Node has not been validated: " + node.name());
    }
}
