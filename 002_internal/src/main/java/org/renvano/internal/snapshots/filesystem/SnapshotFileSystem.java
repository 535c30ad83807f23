package org.renvano.internal.snapshots.filesystem;

/** Representation of the snapshot files and metadata. */
public interface SnapshotFileSystem {
    /** Returns the path to the snapshot metadata file. */
    SnapshotPath snapshotMeta();

    /** Returns the path to the partition file. */
    SnapshotPath partitionFile(int tableId, int partitionId);

    /** Removes all files under the snapshot directory. */
    void delete();
}
