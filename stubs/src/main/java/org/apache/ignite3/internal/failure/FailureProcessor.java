/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.failure;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;

/** Handles failures: logs them and stops the node on a critical error. */
public class FailureProcessor {
    private static final IgniteLogger LOG = Loggers.forClass(FailureProcessor.class);

    private final Runnable nodeStopper;

    /**
     * Constructor.
     *
     * @param nodeStopper Stops the node; run on a critical error.
     */
    public FailureProcessor(Runnable nodeStopper) {
        this.nodeStopper = nodeStopper;
    }

    /** Processes a failure; true if the node is being stopped. */
    public boolean process(FailureContext failureCtx) {
        LOG.error("Critical system error detected [type={}]", failureCtx.error(), failureCtx.type());
        if (failureCtx.type() == FailureType.CRITICAL_ERROR) {
            nodeStopper.run();
            return true;
        }
        return false;
    }
}
