/*
 * Maps one snapshot's directory to its files: the metadata sits at meta.json directly under the
 * snapshot directory, and each partition file at <tableId>/<partitionId> beneath it, both wrapped
 * as LocalSnapshotPath; delete removes the directory through IgniteUtils.deleteIfExists.
 */
package org.renvano.internal.snapshots.filesystem;

import java.nio.file.Path;

import org.apache.ignite3.internal.util.IgniteUtils;
import org.jetbrains.annotations.TestOnly;

/** Local implementation of the {@link SnapshotFileSystem}. */
public class LocalSnapshotFileSystem implements SnapshotFileSystem {
    private static final String META_FILE_NAME = "meta.json";

    private final Path snapshotPath;

    public LocalSnapshotFileSystem(Path snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    @Override
    public SnapshotPath snapshotMeta() {
        return new LocalSnapshotPath(snapshotPath.resolve(META_FILE_NAME));
    }

    @Override
    public SnapshotPath partitionFile(int tableId, int partitionId) {
        // For example, table 7, partition 3 resolves to <snapshot dir>/7/3.
        return new LocalSnapshotPath(snapshotPath.resolve(String.valueOf(tableId)).resolve(String.valueOf(partitionId)));
    }

    @Override
    public void delete() {
        IgniteUtils.deleteIfExists(snapshotPath);
    }

    @TestOnly
    public Path snapshotPath() {
        return snapshotPath;
    }
}
