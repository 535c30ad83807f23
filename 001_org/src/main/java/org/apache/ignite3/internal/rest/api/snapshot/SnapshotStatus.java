/*
 * Lists the states a snapshot operation can report.
 */
package org.apache.ignite3.internal.rest.api.snapshot;

/** Status of a snapshot operation. */
public enum SnapshotStatus {
    PREPARED,
    STARTED,
    COMPLETED,
    FAILED
}
