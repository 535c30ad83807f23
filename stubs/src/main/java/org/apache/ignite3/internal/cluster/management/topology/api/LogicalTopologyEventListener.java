/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.topology.api;

/** Listener of logical topology changes. */
public interface LogicalTopologyEventListener {
    default void onNodeJoined(LogicalNode joinedNode, LogicalTopologySnapshot newTopology) {
    }

    default void onNodeLeft(LogicalNode leftNode, LogicalTopologySnapshot newTopology) {
    }
}
