package org.renvano.internal.snapshots.communication.metastorage;

/**
 * Status shared by global operation states and per-node local states.
 */
public enum SnapshotStatus {
    /**
     * Indicates that the operation was prepared.
     */
    PREPARED,

    /**
     * Indicates that the operation has started.
     */
    STARTED,

    /**
     * Indicates that the operation was completed.
     */
    COMPLETED,

    /**
     * Indicates that the operation failed.
     */
    FAILED
}
