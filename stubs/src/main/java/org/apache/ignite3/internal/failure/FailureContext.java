/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.failure;

/** A failure and its cause. */
public class FailureContext {
    private final FailureType type;

    private final Throwable error;

    public FailureContext(FailureType type, Throwable error) {
        this.type = type;
        this.error = error;
    }

    public FailureType type() {
        return type;
    }

    public Throwable error() {
        return error;
    }
}
