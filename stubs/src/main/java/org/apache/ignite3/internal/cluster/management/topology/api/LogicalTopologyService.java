/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.topology.api;

import java.util.concurrent.CompletableFuture;

/** Access to the logical topology. */
public interface LogicalTopologyService {
    /** Subscribes to topology changes. */
    void addEventListener(LogicalTopologyEventListener listener);

    /** The logical topology as the cluster management group's leader sees it. */
    CompletableFuture<LogicalTopologySnapshot> logicalTopologyOnLeader();
}
