package org.renvano.internal.snapshots.coordinator;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.dsl.Conditions;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.SnapshotUtils;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates base snapshot operations.
 */
class SnapshotOperations {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotOperations.class);

    /** Number of retries of CAS on MetaStorage. */
    private static final int MAX_CAS_RETRIES = 3;

    private final SnapshotManagerContext context;

    SnapshotOperations(SnapshotManagerContext context) {
        this.context = context;
    }

    /**
     * Tries to remove a snapshot from dependencies of its base when this snapshot is about to be deleted.
     *
     * @param deletedSnapshot Create Snapshot Global State of the Snapshot about to be deleted.
     * @return A future completed when operation is finished.
     * Completes with {@code true} if removed successfully or no removal is needed, with {@code false} if the retries
     * are exhausted; completes with error otherwise.
     */
    CompletableFuture<Boolean> removeFromBaseSnapshotDependencies(CreateSnapshotGlobalState deletedSnapshot) {
        return removeFromBaseSnapshotDependencies(deletedSnapshot.baseSnapshotId(), deletedSnapshot.snapshotId());
    }

    /**
     * Tries to remove a snapshot from dependencies of its base when this snapshot is about to be deleted.
     *
     * @param baseSnapshotId base snapshot ID
     * @param deletedSnapshotId dependent snapshot ID
     * @return A future completed when operation is finished.
     * Completes with {@code true} if removed successfully or no removal is needed, with {@code false} if the retries
     * are exhausted; completes with error otherwise.
     */
    CompletableFuture<Boolean> removeFromBaseSnapshotDependencies(@Nullable Long baseSnapshotId, long deletedSnapshotId) {
        // A snapshot without a base has nothing to detach, which counts as success.
        if (baseSnapshotId == null) {
            return CompletableFutures.trueCompletedFuture();
        }
        // whenComplete only logs the outcome; the result or error passes through unchanged.
        return removeFromBaseSnapshotDependencies(MAX_CAS_RETRIES, baseSnapshotId, deletedSnapshotId)
                .whenComplete((result, e) -> {
                    if (e != null) {
                        LOG.error("Unable to remove dependent snapshot {} from base snapshot {}", deletedSnapshotId, baseSnapshotId, e);

                        return;
                    }

                    if (!result) {
                        LOG.error(
                                "Failed to remove dependent snapshot {} from base snapshot {} after {} retries",
                                deletedSnapshotId,
                                baseSnapshotId,
                                MAX_CAS_RETRIES
                        );

                        return;
                    }

                    LOG.info("Successfully removed dependent snapshot {} from base snapshot {}", deletedSnapshotId, baseSnapshotId);
                });
    }

    /**
     * Optimistic update loop: read the base state, drop the ID, then write only if the stored
     * bytes still equal the bytes read. If another writer changed the entry in between, the
     * condition fails and the whole read-modify-write is repeated.
     */
    private CompletableFuture<Boolean> removeFromBaseSnapshotDependencies(
            int retriesLeft,
            long baseSnapshotId,
            long deletedSnapshotId
    ) {
        // retriesLeft counts attempts. Starting from MAX_CAS_RETRIES = 3, attempts run with 3, 2
        // and 1, and the call with 0 returns false.
        if (retriesLeft <= 0) {
            // We could not remove dependent snapshot too many times, no point to retry.
            return CompletableFutures.falseCompletedFuture();
        }
        // The busy lock is taken again inside the continuation, because that runs later on the
        // thread pool, after the outer lock section has ended.
        return IgniteUtils.inBusyLock(context.busyLock(), () -> context.metaStorageManager()
                .get(MetaStorageKeys.createSnapshotGlobalStateKey(baseSnapshotId))
                .thenComposeAsync(entry -> IgniteUtils.inBusyLock(context.busyLock(), () -> {
                    // A base that was already removed, or that no longer lists this snapshot,
                    // needs no change.
                    if (SnapshotUtils.isMissing(entry)) {
                        // Nothing to do.
                        return CompletableFutures.trueCompletedFuture();
                    }

                    CreateSnapshotGlobalState baseSnapshotState = ByteUtils.fromBytes(entry.value());
                    if (!baseSnapshotState.dependentSnapshotIds().contains(deletedSnapshotId)) {
                        // Nothing to do.
                        return CompletableFutures.trueCompletedFuture();
                    }

                    // A new set is built instead of editing the one held by the state that was
                    // read. That state's bytes are what the CAS condition compares against.
                    HashSet<Long> newDependentSnapshotIds = new HashSet<>(baseSnapshotState.dependentSnapshotIds());
                    newDependentSnapshotIds.remove(deletedSnapshotId);
                    // Every field except the dependent IDs is carried over as read.
                    CreateSnapshotGlobalState newBaseSnapshotState = new CreateSnapshotGlobalState(
                            baseSnapshotState.status(),
                            baseSnapshotState.nodeNames(),
                            baseSnapshotState.tableIds(),
                            baseSnapshotState.tableNames(),
                            baseSnapshotState.fromTs(),
                            baseSnapshotState.toTs(),
                            baseSnapshotState.description(),
                            baseSnapshotState.baseSnapshotId(),
                            newDependentSnapshotIds
                    );

                    // The whole serialized value is compared, so any concurrent change to the base
                    // state forces a retry, not only a change to its dependent IDs.
                    return context.metaStorageManager().invoke(
                            Conditions.value(MetaStorageKeys.createSnapshotGlobalStateKey(baseSnapshotState.snapshotId())).eq(entry.value()),
                            List.of(Operations.put(
                                    MetaStorageKeys.createSnapshotGlobalStateKey(baseSnapshotState.snapshotId()),
                                    ByteUtils.toBytes(newBaseSnapshotState)
                            )),
                            List.of()
                    ).thenComposeAsync(success -> {
                        if (success) {
                            return CompletableFutures.trueCompletedFuture();
                        }

                        // The entry is read again from scratch with one attempt fewer.
                        return removeFromBaseSnapshotDependencies(
                                retriesLeft - 1,
                                baseSnapshotId,
                                deletedSnapshotId
                        );
                    }, context.threadPool());
                }), context.threadPool()));
    }
}
