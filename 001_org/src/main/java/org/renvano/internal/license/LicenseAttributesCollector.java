/*
 * Sums, over a set of nodes, the resource figures each node published as string system attributes.
 * Per-node figures (heap, off-heap) are summed over every node. Per-host figures (processors, RAM)
 * go through perHost, which groups nodes by their HOST attribute and counts each host once. All
 * methods are static and share the grouping and parsing helpers.
 */
package org.renvano.internal.license;

import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.CPUS;
import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.HEAP_SIZE;
import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.HOST;
import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.HOST_RAM_SIZE;
import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.OFFHEAP_SIZE;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;

/**
 * Cluster totals of the figures the license limits, from the system attributes the nodes published when they joined.
 * Nodes on one host share its processors and memory, so these count once per host; heap and off-heap count per node.
 */
class LicenseAttributesCollector {
    private LicenseAttributesCollector() {
    }

    /** Processors of all hosts. */
    static int totalCpus(Collection<LogicalNode> nodes) {
        return (int) perHost(nodes, CPUS);
    }

    /** Nodes grouped by their host. */
    static Map<String, List<LogicalNode>> neighborhood(Collection<LogicalNode> nodes) {
        // Collectors.groupingBy rejects a null key, so every node must carry a HOST attribute.
        return nodes.stream().collect(Collectors.groupingBy(node -> node.systemAttributes().get(HOST)));
    }

    /** Off-heap memory of all nodes, in bytes. */
    static long offheapSize(Collection<LogicalNode> nodes) {
        return nodes.stream().mapToLong(node -> attribute(node, OFFHEAP_SIZE)).sum();
    }

    /** Heap memory of all nodes, in bytes. */
    static long heapSize(Collection<LogicalNode> nodes) {
        return nodes.stream().mapToLong(node -> attribute(node, HEAP_SIZE)).sum();
    }

    /** Physical memory of all hosts, in bytes. */
    static long hostRamSize(Collection<LogicalNode> nodes) {
        return perHost(nodes, HOST_RAM_SIZE);
    }

    private static long perHost(Collection<LogicalNode> nodes, String name) {
        // Within a host, the largest reported value stands for the host, and the hosts' values are
        // then summed. Example: two nodes on host A reporting 8 and 8, plus one node on host B
        // reporting 4, give 8 + 4 = 12. An empty collection gives 0.
        return neighborhood(nodes).values().stream()
                .mapToLong(hostNodes -> hostNodes.stream().mapToLong(node -> attribute(node, name)).max().orElse(0))
                .sum();
    }

    private static long attribute(LogicalNode node, String name) {
        // Long.parseLong throws NumberFormatException if the attribute is absent (null) or is not
        // a whole number.
        return Long.parseLong(node.systemAttributes().get(name));
    }
}
