/*
 * Runs one snapshot deletion on the coordinator, from a rejected request or a committed lock to
 * either parent cleanup or a FAILED restore. prepareSnapshotDeletion rejects snapshots with
 * dependents, checks that every node holding the snapshot is in the leader's logical topology,
 * then registers a local-state watch and atomically swaps the create state for a delete state
 * under a lock. After the swap the topology is checked again; if nodes have gone missing, recover
 * fails the watch and writes the create state back as FAILED, and the future always completes
 * exceptionally. Otherwise the snapshot is dropped from its parent's dependency set through
 * SnapshotOperations.
 */
package org.renvano.internal.snapshots.coordinator;

import static java.util.stream.Collectors.toSet;
import static org.apache.ignite3.internal.metastorage.dsl.Conditions.exists;
import static org.apache.ignite3.internal.metastorage.dsl.Conditions.notExists;
import static org.apache.ignite3.internal.metastorage.dsl.Conditions.value;
import static org.apache.ignite3.internal.metastorage.dsl.Operations.put;
import static org.apache.ignite3.internal.metastorage.dsl.Operations.remove;
import static org.apache.ignite3.internal.util.ArrayUtils.BYTE_EMPTY_ARRAY;
import static org.apache.ignite3.internal.util.ByteUtils.longToBytesKeepingOrder;
import static org.apache.ignite3.internal.util.ByteUtils.uuidToBytes;
import static org.apache.ignite3.internal.util.CollectionUtils.difference;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;
import static org.apache.ignite3.internal.util.IgniteUtils.inBusyLockAsync;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.coordinatorTermKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotGlobalStateKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.deleteSnapshotGlobalStateKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.deleteSnapshotLocalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.deleteSnapshotLockKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.restoreSnapshotLockKey;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.dsl.Condition;
import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.renvano.internal.snapshots.SnapshotException;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalStateSerializer;
import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalStateSerializer;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;

/**
 * Process wrapper to orchestrate a single Snapshot Deletion process on Coordinator. If a node that holds the snapshot is found to
 * have left the topology after the deletion was started, the deletion is aborted and the snapshot's {@link CreateSnapshotGlobalState}
 * is written back with the {@link SnapshotStatus#FAILED} status.
 * <ul>
 *     <li>Checks that the snapshot has no dependent snapshots and that all its nodes are in the logical topology.</li>
 *     <li>Atomically locks the snapshot, stores {@link DeleteSnapshotGlobalState} and the coordinator term in Metastorage and removes
 *     the snapshot's {@link CreateSnapshotGlobalState}.</li>
 *     <li>Validates the topology once again and removes the snapshot from the parent snapshot's dependencies.</li>
 * </ul>
 */
class SnapshotDeletionProcess {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotDeletionProcess.class);

    private final SnapshotManagerContext context;
    private final SnapshotCoordinatorState snapshotCoordinatorState;
    private final SnapshotOperations snapshotOperations;

    SnapshotDeletionProcess(
            SnapshotManagerContext context,
            SnapshotCoordinatorState snapshotCoordinatorState
    ) {
        this.context = context;
        this.snapshotCoordinatorState = snapshotCoordinatorState;
        // Owns its own SnapshotOperations, used only for the parent-dependency cleanup at the end
        // of the deletion.
        this.snapshotOperations = new SnapshotOperations(context);
    }

    /**
     * Validates the topology, then CASes the snapshot keys in Meta Storage to the state that says the snapshot is being deleted.
     *
     * @throws SnapshotException If the snapshot has dependent snapshots.
     */
    CompletableFuture<DeleteSnapshotGlobalState> prepareSnapshotDeletion(
            CreateSnapshotGlobalState createGlobalState,
            Instant startTime
    ) {
        UUID snapshotId = createGlobalState.snapshotId();
        // This check throws directly to the caller rather than returning a failed future, so
        // callers must handle both paths.
        if (!createGlobalState.dependentSnapshotIds().isEmpty()) {
            throw new SnapshotException(
                    String.format("Unable to delete Snapshot %s. It has dependent Snapshots: %s", snapshotId,
                            createGlobalState.dependentSnapshotIds())
            );
        }

        // A fresh random operation id keys this deletion's global state, coordinator term and
        // local-state prefix; the snapshot's own operation id is not reused.
        var deleteGlobalState  = new DeleteSnapshotGlobalState(
                UUID.randomUUID(),
                SnapshotStatus.STARTED,
                createGlobalState.nodeNames(),
                createGlobalState.snapshotId(),
                startTime,
                createGlobalState.description(),
                createGlobalState.parentSnapshotId(),
                createGlobalState.snapshotUri()
        );
        // The Meta Storage swap runs only after the first topology check succeeds; the resulting
        // future yields the same delete state object built above, not one read back from Meta
        // Storage.
        return validateTopology(deleteGlobalState)
                .thenComposeAsync(v -> prepareSnapshotDeletionAfterTopologyValidated(createGlobalState, deleteGlobalState), context.threadPool())
                .thenApply(v -> deleteGlobalState);
    }

    private CompletableFuture<Void> prepareSnapshotDeletionAfterTopologyValidated(
            CreateSnapshotGlobalState createGlobalState,
            DeleteSnapshotGlobalState deleteGlobalState
    ) {
        // The whole preparation, including the watch registration and the invoke, is skipped once
        // the node is stopping.
        return inBusyLockAsync(context.busyLock(), () -> {
            UUID snapshotId = deleteGlobalState.targetSnapshotId();
            ByteArray createGlobalKey = createSnapshotGlobalStateKey(snapshotId);
            ByteArray deleteLockKey = deleteSnapshotLockKey(snapshotId);

            // The swap goes through only when the snapshot still has a create state, no restore
            // holds the restore lock for this snapshot id, and no other deletion has taken this
            // snapshot's delete lock, so two deletions, or a deletion and a restore, cannot both
            // proceed.
            Condition condition = exists(createGlobalKey)
                    .and(value(restoreSnapshotLockKey()).ne(uuidToBytes(snapshotId)))
                    .and(notExists(deleteLockKey));

            // All four operations apply in one invoke: the delete state and the coordinator term
            // are stored under the new operation id, the empty-valued delete lock is set, and the
            // create state is removed, so no reader sees a half-done swap.
            List<Operation> operations = List.of(
                    put(
                            deleteSnapshotGlobalStateKey(deleteGlobalState.operationId()),
                            DeleteSnapshotGlobalStateSerializer.serialize(deleteGlobalState)
                    ),
                    put(
                            coordinatorTermKey(deleteGlobalState.operationId()),
                            longToBytesKeepingOrder(snapshotCoordinatorState.term())
                    ),
                    put(deleteLockKey, BYTE_EMPTY_ARRAY),
                    remove(createGlobalKey)
            );

            // The watch is registered before the invoke, so it is in place before the delete state
            // becomes visible to other nodes; if the invoke fails, the watch is failed explicitly
            // below.
            DeleteSnapshotLocalStateWatch localStateWatch = new DeleteSnapshotLocalStateWatch(context, snapshotCoordinatorState, deleteGlobalState);
            context.metaStorageManager().registerPrefixWatch(deleteSnapshotLocalStatePrefix(deleteGlobalState.operationId()), localStateWatch);

            return context.metaStorageManager()
                    .invoke(condition, operations, List.of())
                    .handleAsync((success, e) -> {
                        // A thrown invoke and a failed condition both fail the watch before
                        // throwing, so anything waiting on it learns of the failure; the exception
                        // thrown here fails the returned future.
                        if (e != null) {
                            LOG.error(
                                    "Unable to start snapshot deletion {}, operation ID {}: {}",
                                    e,
                                    deleteGlobalState.targetSnapshotId(),
                                    deleteGlobalState.operationId(),
                                    e.getMessage()
                            );
                            localStateWatch.onSnapshotFailed(context.nodeName(), e.getMessage());

                            throw new SnapshotException("Unable to start snapshot deletion: " + e.getMessage(), e);
                        }
                        // A false result means the condition failed: the create state is gone or
                        // one of the locks is held.
                        if (!success) {
                            localStateWatch.onSnapshotFailed(context.nodeName(), "snapshot is locked");

                            throw new SnapshotException(String.format(
                                    "Unable to start snapshot deletion %s, operation ID %s: this Snapshot is locked (removing or restoring "
                                            + "by another operation).",
                                    deleteGlobalState.targetSnapshotId(),
                                    deleteGlobalState.operationId()
                            ));
                        }

                        return null;
                    }, context.threadPool())
                    .thenCompose(v -> revalidateTopologyAndRecover(deleteGlobalState, localStateWatch, createGlobalState))
                    .thenCompose(v -> snapshotOperations.removeFromParentSnapshotDependencies(createGlobalState))
                    .thenApply(removed -> null);
        });
    }

    /**
     * Validates that all nodes that created the snapshot are still part of the logical topology on the leader.
     * The returned future completes with a {@link SnapshotException} if validation fails.
     */
    private CompletableFuture<Void> validateTopology(DeleteSnapshotGlobalState globalState) {
        // For example, snapshot nodes {a, b, c} against topology nodes {a, c, d} gives missing
        // {b}, and the future fails naming b.
        return findMissingNodes(globalState)
                .thenAccept(missingNodes -> {
                    if (!missingNodes.isEmpty()) {
                        throw new SnapshotException(String.format(
                                "Unable to delete Snapshot %s. Some nodes are missing from the topology: %s",
                                globalState.targetSnapshotId(), missingNodes
                        ));
                    }
                });
    }

    private CompletableFuture<Set<String>> findMissingNodes(DeleteSnapshotGlobalState globalState) {
        return context.logicalTopologyService().logicalTopologyOnLeader()
                .thenApply(topology -> {
                    Set<String> topologyNodes = topology.nodes().stream()
                            .map(ClusterNodeImpl::name)
                            .collect(toSet());

                    Set<String> snapshotNodes = globalState.nodeNames();

                    // Names present in the snapshot but not in the topology; extra topology nodes
                    // do not matter.
                    return difference(snapshotNodes, topologyNodes);
                });
    }

    private CompletionStage<Void> revalidateTopologyAndRecover(
            DeleteSnapshotGlobalState globalState,
            DeleteSnapshotLocalStateWatch localStateWatch,
            CreateSnapshotGlobalState createSnapshotState
    ) {
        // An empty difference completes normally so the chain goes on to the parent cleanup.
        return findMissingNodes(globalState).thenCompose(missingNodes -> {
            if (!missingNodes.isEmpty()) {
                return recover(
                        globalState,
                        localStateWatch,
                        createSnapshotState,
                        "topology has changed",
                        "Some nodes are missing from the topology: " + missingNodes
                );
            }
            return nullCompletedFuture();
        });
    }

    private CompletionStage<Void> recover(
            DeleteSnapshotGlobalState globalState,
            DeleteSnapshotLocalStateWatch localStateWatch,
            CreateSnapshotGlobalState createState,
            String reason,
            String humanReadableReason
    ) {
        // The watch is failed first and the create state is written back only after that future
        // completes.
        return localStateWatch.onSnapshotFailed(context.nodeName(), reason)
                .thenCompose(v -> {
                    // Holds because prepareSnapshotDeletion rejects snapshots with dependents
                    // before the delete state is stored.
                    assert createState.dependentSnapshotIds().isEmpty();
                    // Every field of the removed create state is copied unchanged except the
                    // status, which becomes FAILED.
                    CreateSnapshotGlobalState failedCreatedState = new CreateSnapshotGlobalState(
                            createState.operationId(),
                            SnapshotStatus.FAILED,
                            createState.nodeNames(),
                            createState.startTime(),
                            createState.tableIds(),
                            createState.tableNames(),
                            createState.fromTimestamp(),
                            createState.timestamp(),
                            createState.description(),
                            createState.parentSnapshotId(),
                            createState.dependentSnapshotIds(),
                            createState.snapshotUri()
                    );
                    // The put is unconditional, so it restores the create key even though the
                    // delete lock and delete state written earlier remain.
                    return context.metaStorageManager()
                            .put(createSnapshotGlobalStateKey(failedCreatedState.snapshotId()),
                                    CreateSnapshotGlobalStateSerializer.serialize(failedCreatedState))
                            .handle((success, e) -> {
                                // Both branches throw, so recovery always fails the returned
                                // future; the message says whether the FAILED state could be
                                // written back.
                                if (e != null) {
                                    LOG.error(
                                            "Unable to recover snapshot deletion {}, operation ID {}: {}",
                                            e,
                                            globalState.targetSnapshotId(),
                                            globalState.operationId(),
                                            e.getMessage()
                                    );

                                    throw new SnapshotException(String.format(
                                            "Snapshot %s deletion failed with reason: %s. Unable to recover: %s",
                                            globalState.targetSnapshotId(),
                                            humanReadableReason,
                                            e.getMessage()
                                    ), e);
                                }

                                throw new SnapshotException(String.format(
                                        "Snapshot %s deletion failed with reason: %s.",
                                        globalState.targetSnapshotId(),
                                        humanReadableReason
                                ));
                            });
                });
    }
}
