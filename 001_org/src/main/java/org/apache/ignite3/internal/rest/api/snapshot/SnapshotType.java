package org.apache.ignite3.internal.rest.api.snapshot;

/** Type of a snapshot; its ordinal travels on the wire. */
public enum SnapshotType {
    /** Every row of the tables. */
    FULL,

    /** The rows changed since the newest completed snapshot of the same tables. */
    INCREMENTAL
}
