/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.topology.api;

import java.util.Collection;
import java.util.Set;

/** The logical topology at one version. */
public class LogicalTopologySnapshot {
    private final long version;

    private final Set<LogicalNode> nodes;

    public LogicalTopologySnapshot(long version, Collection<LogicalNode> nodes) {
        this.version = version;
        this.nodes = Set.copyOf(nodes);
    }

    public long version() {
        return version;
    }

    public Set<LogicalNode> nodes() {
        return nodes;
    }
}
