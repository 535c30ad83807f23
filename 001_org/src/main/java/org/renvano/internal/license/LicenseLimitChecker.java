/*
 * Checks a license's numeric limits against a collection of cluster nodes. Each constant pairs a
 * license field path with a comparison: the public check looks that path up and, if present,
 * passes the raw string to the constant's own check. That check parses it, totals the matching
 * node attribute through LicenseAttributesCollector and appends a message to the shared
 * LicenseViolationInfo when the total exceeds the limit. A limit of zero or less disables the
 * check, and an absent path skips it.
 */
package org.renvano.internal.license;

import com.typesafe.config.Config;

import java.util.Collection;

import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;

/**
 * Declaration order sets the order of violation messages when callers iterate values().
 */
public enum LicenseLimitChecker {
    /** The maximum number of CPU cores. */
    MAX_CORES(LicenseField.MAX_CORES) {
        @Override
        void check(
                LicenseViolationInfo violationInfo,
                Collection<LogicalNode> nodes,
                String limitValue
        ) {
            // Integer.parseInt throws NumberFormatException on a non-numeric or out-of-int-range
            // value, and it propagates out of check.
            int maxCores = Integer.parseInt(limitValue);
            int totalCores = LicenseAttributesCollector.totalCpus(nodes);

            // Example: a limit of 16 with 20 cores in total adds "(20/16)"; exactly 16 cores
            // passes, and a limit of 0 never fails.
            if (maxCores > 0 && maxCores < totalCores) {
                violationInfo.addErrorMessage("Maximum number of cores is exceeded (" + totalCores + "/" + maxCores + ").");
            }
        }
    },

    /** The maximum number of nodes. */
    MAX_NODES(LicenseField.MAX_NODES) {
        @Override
        void check(LicenseViolationInfo violationInfo, Collection<LogicalNode> nodes, String limitValue) {
            int maxNodes = Integer.parseInt(limitValue);
            // Counts every node in the given collection, including a joining node the caller may
            // have added.
            int nodeCount = nodes.size();

            if (maxNodes > 0 && maxNodes < nodeCount) {
                violationInfo.addErrorMessage("Maximum number of nodes is exceeded (" + nodeCount + "/" + maxNodes + ").");
            }
        }
    },

    /** The maximum number of hosts. */
    MAX_HOSTS(LicenseField.MAX_HOSTS) {
        @Override
        void check(
                LicenseViolationInfo violationInfo,
                Collection<LogicalNode> nodes,
                String limitValue
        ) {
            int maxHosts = Integer.parseInt(limitValue);
            // Hosts are counted as the size of the collector's neighborhood result for these
            // nodes.
            int hostCount = LicenseAttributesCollector.neighborhood(nodes).size();

            if (maxHosts > 0 && maxHosts < hostCount) {
                violationInfo.addErrorMessage("Maximum number of hosts is exceeded (" + hostCount + "/" + maxHosts + ").");
            }
        }
    },

    /** Controls the exceeding of the cluster offheap size. */
    MAX_OFFHEAP_SIZE(LicenseField.MAX_OFFHEAP_SIZE) {
        @Override
        void check(
                LicenseViolationInfo violationInfo,
                Collection<LogicalNode> nodes,
                String limitValue
        ) {
            // Memory limits are parsed as long, unlike the node and core counts, so values beyond
            // the int range fit.
            long maxOffheapSize = Long.parseLong(limitValue);
            long totalOffheap = LicenseAttributesCollector.offheapSize(nodes);

            if (maxOffheapSize > 0 && maxOffheapSize < totalOffheap) {
                violationInfo.addErrorMessage("Maximum cluster off-heap size is exceeded ("
                        + totalOffheap + "/" + maxOffheapSize + ").");
            }
        }
    },

    /** Controls the exceeding of the cluster heap size. */
    MAX_HEAP_SIZE(LicenseField.MAX_HEAP_SIZE) {
        @Override
        void check(LicenseViolationInfo violationInfo,
                Collection<LogicalNode> nodes,
                String limitValue
        ) {
            long maxHeapSize = Long.parseLong(limitValue);
            long totalHeap = LicenseAttributesCollector.heapSize(nodes);

            if (maxHeapSize > 0 && maxHeapSize < totalHeap) {
                violationInfo.addErrorMessage("Maximum cluster heap size is exceeded ("
                        + totalHeap + "/" + maxHeapSize + ").");
            }
        }
    },

    /** Controls the exceeding of the cluster RAM size. */
    MAX_RAM_SIZE(LicenseField.MAX_RAM_SIZE) {
        @Override
        void check(
                LicenseViolationInfo violationInfoHolder,
                Collection<LogicalNode> nodes,
                String limitValue
        ) {
            long maxRamSize = Long.parseLong(limitValue);
            long totalRam = LicenseAttributesCollector.hostRamSize(nodes);

            if (maxRamSize > 0 && maxRamSize < totalRam) {
                violationInfoHolder.addErrorMessage("Maximum cluster RAM size is exceeded ("
                        + totalRam + "/" + maxRamSize + ").");
            }
        }
    };

    /** A path to a value in the license. */
    private final String limitPath;

    /**
     * Constructor.
     *
     * @param field Field.
     */
    LicenseLimitChecker(LicenseField field) {
        // Only the path is kept; the field itself is not stored.
        limitPath = field.path();
    }

    /**
     * Checks violation of corresponding limitation.
     *
     * @param licenseObj A license object.
     * @param violationInfo Violation information holder.
     * @param nodes Cluster topology.
     */
    public void check(
            Config licenseObj,
            LicenseViolationInfo violationInfo,
            Collection<LogicalNode> nodes
    ) {
        assert nodes != null;

        // A license without this path imposes no such limit; getString yields the value as text
        // even when HOCON writes it as a number.
        if (licenseObj.hasPath(limitPath)) {
            check(violationInfo, nodes, licenseObj.getString(limitPath));
        }
    }

    /**
     * Check the license particularly.
     *
     * @param violationInfoHolder Violation information holder.
     * @param nodes Cluster topology.
     * @param limitValue A value defined by a license.
     */
    abstract void check(
            LicenseViolationInfo violationInfoHolder,
            Collection<LogicalNode> nodes,
            String limitValue
    );
}
