/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.topology.api;

import java.util.Map;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.apache.ignite3.network.ClusterNode;

/** A node of the logical topology, with the attributes it published when it joined. */
public class LogicalNode extends ClusterNodeImpl {
    private static final long serialVersionUID = 1L;

    private final Map<String, String> systemAttributes;

    public LogicalNode(ClusterNode node, Map<String, String> systemAttributes) {
        super(node.id(), node.name());
        this.systemAttributes = Map.copyOf(systemAttributes);
    }

    /** Attributes the node's system published. */
    public Map<String, String> systemAttributes() {
        return systemAttributes;
    }
}
