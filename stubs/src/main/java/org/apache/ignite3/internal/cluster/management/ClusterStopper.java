/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.cluster.management;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;

/** Stops the whole cluster; in a one-node cluster, this node. */
public class ClusterStopper {
    private static final IgniteLogger LOG = Loggers.forClass(ClusterStopper.class);

    private final Runnable nodeStopper;

    /**
     * Constructor.
     *
     * @param nodeStopper Stops this node.
     */
    public ClusterStopper(Runnable nodeStopper) {
        this.nodeStopper = nodeStopper;
    }

    /** Stops the cluster for the reason given. */
    public void stopCluster(String reason) {
        LOG.error("Stopping the cluster: {}", reason);
        nodeStopper.run();
    }
}
