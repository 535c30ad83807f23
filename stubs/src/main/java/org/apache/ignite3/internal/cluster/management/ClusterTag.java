/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management;

import java.util.UUID;

/** Identifies a cluster: nodes of another cluster may not join it. */
public record ClusterTag(UUID clusterId) {
}
