/*
 * Removes a deleted snapshot's id from its parent snapshot's dependent set in Meta Storage. The
 * public path returns true at once when there is no parent, otherwise it runs a bounded
 * read-modify-CAS loop and logs the outcome. Each round reads the parent's create state, rebuilds
 * it without the deleted id and writes it only if the stored bytes are unchanged since the read; a
 * lost race starts another round with one fewer attempt. A missing parent or an id already absent
 * counts as success.
 */
package org.renvano.internal.snapshots.coordinator;

import static org.apache.ignite3.internal.metastorage.dsl.Conditions.value;
import static org.apache.ignite3.internal.metastorage.dsl.Operations.put;
import static org.apache.ignite3.internal.util.CompletableFutures.falseCompletedFuture;
import static org.apache.ignite3.internal.util.CompletableFutures.trueCompletedFuture;
import static org.apache.ignite3.internal.util.IgniteUtils.inBusyLock;
import static org.renvano.internal.snapshots.SnapshotUtils.isMissing;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotGlobalStateKey;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalStateSerializer;
import org.jetbrains.annotations.Nullable;

class SnapshotOperations {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotOperations.class);

    /**
     * Total read-and-CAS rounds per call: rounds run with 3, 2 and 1 left, and reaching 0 yields
     * false.
     */
    private static final int MAX_CAS_RETRIES = 3;

    private final SnapshotManagerContext context;

    SnapshotOperations(SnapshotManagerContext context) {
        this.context = context;
    }

    CompletableFuture<Boolean> removeFromParentSnapshotDependencies(CreateSnapshotGlobalState deletedSnapshot) {
        return removeFromParentSnapshotDependencies(deletedSnapshot.parentSnapshotId(), deletedSnapshot.snapshotId());
    }

    /**
     * Removes the snapshot from its parent snapshot's dependencies.
     *
     * @return Future that returns {@code true} if there is no parent snapshot, it no longer lists the snapshot as dependent or the
     *      update is successful, {@code false} if all update attempts failed.
     */
    CompletableFuture<Boolean> removeFromParentSnapshotDependencies(
            @Nullable UUID parentSnapshotId,
            UUID deletedSnapshotId
    ) {
        // A snapshot with no parent has no dependency entry to clean up, which counts as success.
        if (parentSnapshotId == null) {
            return trueCompletedFuture();
        }

        return removeFromParentSnapshotDependencies(MAX_CAS_RETRIES, parentSnapshotId, deletedSnapshotId)
                .whenComplete((result, e) -> {
                    if (e != null) {
                        LOG.error("Unable to remove dependent snapshot {} from parent snapshot {}", deletedSnapshotId, parentSnapshotId, e);
                    } else if (!result) {
                        LOG.error(
                                "Failed to remove dependent snapshot {} from parent snapshot {} after {} retries",
                                deletedSnapshotId,
                                parentSnapshotId,
                                MAX_CAS_RETRIES
                        );
                    } else {
                        LOG.info("Successfully removed dependent snapshot {} from parent snapshot {}", deletedSnapshotId, parentSnapshotId);
                    }
                });
    }

    /** Updates the parent snapshot's state with a CAS, retrying on a concurrent change while attempts are left. */
    private CompletableFuture<Boolean> removeFromParentSnapshotDependencies(
            int retriesLeft,
            UUID parentSnapshotId,
            UUID deletedSnapshotId
    ) {
        // Guards the recursion, so a parent that keeps changing ends the loop with false instead
        // of retrying forever.
        if (retriesLeft <= 0) {
            return falseCompletedFuture();
        }

        // Both the read and its continuation run under the busy lock, so a stopping node does not
        // start a round or act on its result.
        return inBusyLock(context.busyLock(), () -> context.metaStorageManager()
                .get(createSnapshotGlobalStateKey(parentSnapshotId))
                .thenComposeAsync(entry -> inBusyLock(context.busyLock(), () -> {
                    // A parent already deleted or an id already removed needs no write and counts
                    // as success.
                    if (isMissing(entry)) {
                        return trueCompletedFuture();
                    }

                    CreateSnapshotGlobalState parentSnapshotState = CreateSnapshotGlobalStateSerializer.deserialize(entry.value());
                    if (!parentSnapshotState.dependentSnapshotIds().contains(deletedSnapshotId)) {
                        return trueCompletedFuture();
                    }

                    // Copied into a new set so the deserialized parent state is not modified.
                    var newDependentSnapshotIds = new HashSet<>(parentSnapshotState.dependentSnapshotIds());
                    newDependentSnapshotIds.remove(deletedSnapshotId);

                    CreateSnapshotGlobalState newParentSnapshotState = new CreateSnapshotGlobalState(
                            parentSnapshotState.operationId(),
                            parentSnapshotState.status(),
                            parentSnapshotState.nodeNames(),
                            parentSnapshotState.startTime(),
                            parentSnapshotState.tableIds(),
                            parentSnapshotState.tableNames(),
                            parentSnapshotState.fromTimestamp(),
                            parentSnapshotState.timestamp(),
                            parentSnapshotState.description(),
                            parentSnapshotState.parentSnapshotId(),
                            newDependentSnapshotIds,
                            parentSnapshotState.snapshotUri()
                    );

                    // The condition compares against the exact bytes read, so any concurrent
                    // change to the parent, even to other fields, makes the CAS fail rather than
                    // overwrite it.
                    return context.metaStorageManager()
                            .invoke(
                                    value(createSnapshotGlobalStateKey(parentSnapshotState.snapshotId())).eq(entry.value()),
                                    List.of(put(createSnapshotGlobalStateKey(parentSnapshotState.snapshotId()),
                                            CreateSnapshotGlobalStateSerializer.serialize(newParentSnapshotState)
                                    )),
                                    List.of()
                            ).thenComposeAsync(success -> {
                                if (success) {
                                    return trueCompletedFuture();
                                }
                                // Each retry rereads the parent, so the next attempt starts from
                                // its current stored state.
                                return removeFromParentSnapshotDependencies(retriesLeft - 1, parentSnapshotId, deletedSnapshotId);
                            }, context.threadPool());
                }), context.threadPool()));
    }
}
