/*
 * Unchecked base of snapshot failures. SnapshotMessageHandler sends a failure's message to the
 * requester and flags the illegal-argument subtype.
 */
package org.renvano.internal.snapshots;

/**
 * Failure of a snapshot operation.
 */
public class SnapshotException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SnapshotException(String message) {
        super(message);
    }

    public SnapshotException(String message, Throwable cause) {
        super(message, cause);
    }
}
