/*
 * Fluent builder for the restore command; setters return the builder for chaining, and the Impl
 * builder rejects a null table-name set both when it is set and when build() runs.
 */
package org.renvano.internal.snapshots.communication.messages;

import java.util.Set;

/** Builder for the snapshot restore command message. */
public interface RestoreSnapshotMessageBuilder {
    RestoreSnapshotMessageBuilder tableNames(Set<String> tableNames);

    RestoreSnapshotMessageBuilder targetSnapshotId(long targetSnapshotId);

    RestoreSnapshotMessageBuilder timestampLong(long timestampLong);

    Set<String> tableNames();

    long targetSnapshotId();

    long timestampLong();

    RestoreSnapshotMessage build();
}
