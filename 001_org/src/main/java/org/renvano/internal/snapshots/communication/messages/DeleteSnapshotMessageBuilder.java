/*
 * Fluent builder for the delete command: each setter returns the builder so calls chain, and
 * build() produces the finished message.
 */
package org.renvano.internal.snapshots.communication.messages;

/** Builder for the snapshot delete command message. */
public interface DeleteSnapshotMessageBuilder {
    DeleteSnapshotMessageBuilder targetSnapshotId(long targetSnapshotId);

    long targetSnapshotId();

    DeleteSnapshotMessageBuilder timestampLong(long timestampLong);

    long timestampLong();

    DeleteSnapshotMessage build();
}
