/*
 * Subtype that SnapshotMessageHandler marks with isIllegalArgument in its error reply, which tells
 * bad requests apart from other failures.
 */
package org.renvano.internal.snapshots;

/**
 * A snapshot request with an illegal argument, such as an unknown table or snapshot.
 */
public class SnapshotIllegalArgumentException extends SnapshotException {
    private static final long serialVersionUID = 1L;

    public SnapshotIllegalArgumentException(String message) {
        super(message);
    }
}
