/*
 * Holds only the shared context; one instance serves any number of delete operations, each run on
 * the snapshot pool.
 */
package org.renvano.internal.snapshots;

import java.util.concurrent.CompletableFuture;

import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalState;

/**
 * Deletes this node's files of a snapshot.
 */
class SnapshotDeleter {
    private final SnapshotManagerContext context;

    SnapshotDeleter(SnapshotManagerContext context) {
        this.context = context;
    }

    /** Removes the snapshot's directory on the thread pool. */
    CompletableFuture<Void> deleteSnapshot(SnapshotContext<DeleteSnapshotGlobalState> snapshotContext) {
        // runAsync keeps the file work off the caller's thread; an exception thrown during
        // deletion completes the returned future exceptionally instead of escaping.
        return CompletableFuture.runAsync(() -> snapshotContext.inBusyLock(() -> snapshotContext.snapshotDir().delete()),
                context.threadPool());
    }
}
