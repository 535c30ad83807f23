/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network;

import org.apache.ignite3.network.ClusterNode;

/** The members of the cluster that this node sees. */
public interface TopologyService {
    /** This node. */
    ClusterNode localMember();
}
