/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management;

import org.apache.ignite3.internal.properties.IgniteProductVersion;

/** State of an initialized cluster: its tag and the product version of its nodes. */
public record ClusterState(ClusterTag clusterTag, IgniteProductVersion version) {
}
