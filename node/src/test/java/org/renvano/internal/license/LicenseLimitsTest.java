/*
 * Tests the licence limits against a fixed three-node cluster. verifyLicenseViolation compares
 * each limit with the cluster totals computed from the nodes' system attributes, and returns one
 * message per limit exceeded. The second test applies a licence to the validation manager and
 * sends joins through ClusterJoin.
 */
package org.renvano.internal.license;

import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.CPUS;
import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.HEAP_SIZE;
import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.HOST;
import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.HOST_RAM_SIZE;
import static org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes.OFFHEAP_SIZE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.typesafe.config.ConfigFactory;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.ignite3.internal.cluster.management.raft.ClusterJoin;
import org.apache.ignite3.internal.cluster.management.raft.ClusterStateStorageManager;
import org.apache.ignite3.internal.cluster.management.topology.LogicalTopology;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.junit.jupiter.api.Test;
import org.renvano.internal.license.event.LicenseUpdateEventParameters;

/** The licence's limits, as a licence applied would enforce them (licences built here, not signed). */
class LicenseLimitsTest {
    /**
     * The attributes are stored as strings, like the node's system attributes; the node id is the
     * name with "-id" appended.
     */
    private static LogicalNode node(String name, String host, int cpus, long heap, long offheap, long ram) {
        return new LogicalNode(new ClusterNodeImpl(name + "-id", name), Map.of(HOST, host, CPUS, String.valueOf(cpus),
                HEAP_SIZE, String.valueOf(heap), OFFHEAP_SIZE, String.valueOf(offheap), HOST_RAM_SIZE, String.valueOf(ram)));
    }

    /** Two nodes on host a, one on host b: 6 cores and 1500 bytes of RAM (per host), 250 heap and 25 off-heap. */
    private static final List<LogicalNode> NODES = List.of(
            node("n1", "a", 4, 100, 10, 1000), node("n2", "a", 4, 100, 10, 1000), node("n3", "b", 2, 50, 5, 500));

    /**
     * Builds a limits block with all six limits and returns the error messages of the check over
     * NODES.
     */
    private static Iterable<String> violations(int cores, int nodes, int hosts, long heap, long offheap, long ram) {
        return LicenseValidator.verifyLicenseViolation(ConfigFactory.parseString("limits { maxCores = " + cores
                + ", maxNodes = " + nodes + ", maxComputers = " + hosts + ", maxHeapSize = " + heap
                + ", maxOffHeapSize = " + offheap + ", maxHostRamSize = " + ram + " }"), NODES).getErrorMessages();
    }

    @Test
    void eachLimitRefusesOnlyWhenExceeded() {
        // Limits equal to the totals pass: a limit is exceeded only when the total is greater.
        assertEquals(List.of(), violations(6, 3, 2, 250, 25, 1500));
        // The test expects zero limits, and -1 for hosts, to impose nothing.
        assertEquals(List.of(), violations(0, 0, -1, 0, 0, 0));
        // Each limit is one below its total: cores 6 > 5, nodes 3 > 2, hosts 2 > 1 and so on.
        // Messages come in this fixed order, off-heap before heap, each as total/limit.
        assertEquals(List.of(
                "Maximum number of cores is exceeded (6/5).",
                "Maximum number of nodes is exceeded (3/2).",
                "Maximum number of hosts is exceeded (2/1).",
                "Maximum cluster off-heap size is exceeded (25/24).",
                "Maximum cluster heap size is exceeded (250/249).",
                "Maximum cluster RAM size is exceeded (1500/1499)."
        ), violations(5, 2, 1, 249, 24, 1499));
    }

    @Test
    void joinOverTheNodeLimitIsRefused() {
        LogicalTopology topology = new LogicalTopology();
        // Joins go through this manager, and accepted nodes enter the topology.
        LicenseValidationManager validationManager =
                new LicenseValidationManager(new ClusterStateStorageManager(), topology);
        // No licence is applied yet, so the first node joins.
        ClusterJoin.join(validationManager, NODES.get(0));

        // Applies the limit directly, with no signature check.
        validationManager.notify(LicenseUpdateEventParameters.applied(ConfigFactory.parseString("limits.maxNodes = 1")));
        // n3 would make two nodes against a limit of 1, so its join is refused.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> ClusterJoin.join(validationManager, NODES.get(2)));

        assertEquals("Join request denied, because the joining node violates the license: License violation detected:\n"
                + "  ^-- Maximum number of nodes is exceeded (2/1).", e.getMessage());
        // The refused node is not in the topology.
        assertEquals(Set.of(NODES.get(0)), topology.getLogicalTopology().nodes());
    }
}
