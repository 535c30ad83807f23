/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management.topology;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologyEventListener;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologyService;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologySnapshot;

/** The nodes that joined the cluster; each join or leave makes a new version and notifies the listeners. */
public class LogicalTopology implements LogicalTopologyService {
    private final List<LogicalTopologyEventListener> listeners = new CopyOnWriteArrayList<>();

    private volatile LogicalTopologySnapshot snapshot = new LogicalTopologySnapshot(0, Set.of());

    /** The current logical topology. */
    public LogicalTopologySnapshot getLogicalTopology() {
        return snapshot;
    }

    /** Adds a node that joined. */
    public void putNode(LogicalNode node) {
        LogicalTopologySnapshot newTopology;
        synchronized (this) {
            Set<LogicalNode> nodes = new HashSet<>(snapshot.nodes());
            // Unlike Ignite, which ignores a rejoin with the same id and, for a new id under the
            // same name, first fires onNodeLeft for the old node, this stub always bumps the
            // version and fires only onNodeJoined.
            nodes.removeIf(n -> n.name().equals(node.name()));
            nodes.add(node);
            newTopology = new LogicalTopologySnapshot(snapshot.version() + 1, nodes);
            snapshot = newTopology;
        }
        listeners.forEach(listener -> listener.onNodeJoined(node, newTopology));
    }

    /** Removes a node that left. */
    public void removeNode(LogicalNode node) {
        LogicalTopologySnapshot newTopology;
        synchronized (this) {
            Set<LogicalNode> nodes = new HashSet<>(snapshot.nodes());
            if (!nodes.remove(node)) {
                return;
            }
            newTopology = new LogicalTopologySnapshot(snapshot.version() + 1, nodes);
            snapshot = newTopology;
        }
        listeners.forEach(listener -> listener.onNodeLeft(node, newTopology));
    }

    @Override
    public void addEventListener(LogicalTopologyEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public CompletableFuture<LogicalTopologySnapshot> logicalTopologyOnLeader() {
        return CompletableFuture.completedFuture(snapshot);
    }
}
