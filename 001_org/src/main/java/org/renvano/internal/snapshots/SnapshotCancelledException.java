/*
 * Subtype of SnapshotException with a fixed message, so code that catches SnapshotException also
 * catches cancellations.
 */
package org.renvano.internal.snapshots;

/**
 * A snapshot operation cancelled on this node, locally or by the coordinator.
 */
public class SnapshotCancelledException extends SnapshotException {
    private static final long serialVersionUID = 1L;

    public SnapshotCancelledException() {
        super("Snapshot operation has been cancelled");
    }
}
