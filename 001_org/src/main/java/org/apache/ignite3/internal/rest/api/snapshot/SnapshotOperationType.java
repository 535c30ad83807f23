/*
 * Lists the kinds of work a snapshot operation does.
 */
package org.apache.ignite3.internal.rest.api.snapshot;

/** Type of a snapshot operation. */
public enum SnapshotOperationType {
    CREATE,
    RESTORE,
    DELETE
}
