/*
 * Maps SnapshotMeta to and from JSON with Jackson, finding each snapshot's meta.json through the
 * snapshots file system by snapshot ID. IO failures and JSON failures both become
 * SnapshotException naming the file.
 */
package org.renvano.internal.snapshots;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.renvano.internal.snapshots.meta.SnapshotMeta;

/**
 * Writes and reads the meta of a snapshot as JSON in its {@code meta.json}.
 */
public class SnapshotMetaSerializer {
    /**
     * One mapper serves every call; Jackson's ObjectMapper can be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    private final SnapshotsFileSystem snapshotsFileSystem;

    SnapshotMetaSerializer(SnapshotsFileSystem snapshotsFileSystem) {
        this.snapshotsFileSystem = snapshotsFileSystem;
    }

    /**
     * Writes the meta of the snapshot; fails if the snapshot already has one.
     *
     * @param snapshotId Snapshot ID.
     * @param meta Meta.
     */
    void writeSnapshotMeta(long snapshotId, SnapshotMeta meta) {
        Path metaFile = snapshotsFileSystem.snapshotDir(snapshotId).metaFile();

        try {
            // CREATE_NEW turns an existing file into a FileAlreadyExistsException instead of an
            // overwrite, and SYNC makes each write reach the storage device before returning. The
            // snapshot's directory must already exist.
            Files.write(metaFile, mapper.writeValueAsBytes(meta), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
                    StandardOpenOption.SYNC);
        } catch (IOException e) {
            throw new SnapshotException("Unable to write snapshot meta " + metaFile, e);
        }
    }

    /**
     * Reads the meta of the snapshot.
     *
     * @param snapshotId Snapshot ID.
     * @return A new meta object, which the caller may change.
     */
    public SnapshotMeta readSnapshotMeta(long snapshotId) {
        Path metaFile = snapshotsFileSystem.snapshotDir(snapshotId).metaFile();

        try {
            // Each call parses the file afresh. A missing file or bad JSON throws an IOException
            // subtype, which is reported as SnapshotException with the path.
            return mapper.readValue(metaFile.toFile(), SnapshotMeta.class);
        } catch (IOException e) {
            throw new SnapshotException("Unable to read snapshot meta " + metaFile, e);
        }
    }
}
