/*
 * One node's own progress on a snapshot operation: its status, a row count and an optional error
 * message.
 */
package org.renvano.internal.snapshots.communication.metastorage;

import java.io.Serializable;

import org.apache.ignite3.internal.tostring.S;
import org.jetbrains.annotations.Nullable;

public class LocalSnapshotState implements Serializable {
    private static final long serialVersionUID = -1452096792808983031L;

    private final SnapshotStatus status;
    /**
     * No range check is made, so zero or negative counts are stored as given.
     */
    private final long numRows;
    @Nullable
    private final String errorMessage;

    public LocalSnapshotState(SnapshotStatus status, long numRows) {
        // Delegates with a null error message, for states that carry no error.
        this(status, numRows, null);
    }

    public LocalSnapshotState(SnapshotStatus status, long numRows, @Nullable String errorMessage) {
        this.status = status;
        this.numRows = numRows;
        this.errorMessage = errorMessage;
    }

    public SnapshotStatus status() {
        return status;
    }

    public long numRows() {
        return numRows;
    }

    @Nullable
    public String errorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return S.toString(this);
    }
}
