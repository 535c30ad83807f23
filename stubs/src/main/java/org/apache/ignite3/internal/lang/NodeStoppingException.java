/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.lang;

import org.apache.ignite3.lang.ErrorGroups;

/** Thrown when an operation meets a node that is stopping. */
public class NodeStoppingException extends IgniteInternalCheckedException {
    private static final long serialVersionUID = 1L;

    public NodeStoppingException() {
        super(ErrorGroups.Common.NODE_STOPPING_ERR, "Operation has been cancelled (node is stopping).");
    }
}
