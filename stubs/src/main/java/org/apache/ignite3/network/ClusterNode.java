/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.network;

/** A member of the cluster. */
public interface ClusterNode {
    /** Id of this run of the node. */
    String id();

    /** Unique name of the node. */
    String name();
}
