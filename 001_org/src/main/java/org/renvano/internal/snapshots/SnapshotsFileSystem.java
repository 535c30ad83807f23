/*
 * Defines the on-disk snapshot layout: a root holding one "snapshot-<id>" directory per snapshot,
 * each with a meta.json file and one subdirectory per table name, each of which holds one
 * "<partitionId>.part" file per partition. Path objects only resolve names. The disk is touched
 * only when create, fsync, delete or exists is called.
 */
package org.renvano.internal.snapshots;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ignite3.internal.util.IgniteUtils;

public class SnapshotsFileSystem {
    private static class DirectoryPath {
        protected final Path path;

        private DirectoryPath(Path path) {
            this.path = path;
        }

        void fsync() throws IOException {
            IgniteUtils.fsyncDir(path);
        }

        void create() throws IOException {
            // createDirectory fails if the directory already exists or its parent is missing. The
            // root must exist beforehand, and a snapshot id cannot be created twice.
            Files.createDirectory(path);
        }

        void delete() {
            IgniteUtils.deleteIfExists(path);
        }

        boolean exists() {
            return Files.exists(path);
        }

        @Override
        public String toString() {
            return path.toString();
        }
    }

    static class SnapshotPath extends DirectoryPath {
        private SnapshotPath(Path path) {
            super(path);
        }

        TableSnapshotPath tableSnapshotDir(String tableName) {
            return new TableSnapshotPath(path.resolve(tableName));
        }

        Path metaFile() {
            return path.resolve(META_FILE_NAME);
        }
    }

    static class TableSnapshotPath extends DirectoryPath {
        private TableSnapshotPath(Path path) {
            super(path);
        }

        Path partitionFile(int partitionId) {
            return path.resolve(partitionId + ".part");
        }
    }

    private static final String META_FILE_NAME = "meta.json";

    private final Path allSnapshotsDir;

    public SnapshotsFileSystem(Path allSnapshotsDir) {
        this.allSnapshotsDir = allSnapshotsDir;
    }

    SnapshotPath snapshotDir(long snapshotId) {
        // For example, id 42 resolves to <root>/snapshot-42.
        return new SnapshotPath(allSnapshotsDir.resolve("snapshot-" + snapshotId));
    }
}
