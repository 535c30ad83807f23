/*
 * Runs the coordinator-side start of a snapshot deletion. It refuses a snapshot that other
 * snapshots depend on and checks that every node holding the snapshot is in the logical topology.
 * Then, in one conditional meta-storage invoke, it publishes the delete global state and the
 * coordinator term and removes the snapshot's create-state key. A DeleteSnapshotLocalStateWatch is
 * registered on the operation's local-state prefix before that invoke and is told of any failure.
 * After a successful invoke the snapshot is detached from its base snapshot's dependents and the
 * topology is checked again; if nodes went missing meanwhile, the create state is written back as
 * FAILED and the returned future fails.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.dsl.Condition;
import org.apache.ignite3.internal.metastorage.dsl.Conditions;
import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CollectionUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.snapshots.SnapshotException;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates the distributed steps of a Snapshot deletion process.
 *
 * @see SnapshotCoordinatorState
 */
class SnapshotDeletionProcess {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotDeletionProcess.class);

    private final SnapshotManagerContext context;

    private final SnapshotCoordinatorState snapshotCoordinatorState;

    /**
     * Used after the invoke to drop this snapshot from its base snapshot's dependent set.
     */
    private final SnapshotOperations snapshotOperations;

    SnapshotDeletionProcess(SnapshotManagerContext context, SnapshotCoordinatorState snapshotCoordinatorState) {
        this.context = context;
        this.snapshotCoordinatorState = snapshotCoordinatorState;
        this.snapshotOperations = new SnapshotOperations(context);
    }

    /**
     * Returns a future of the delete global state once the deletion is published. Dependents cause
     * an immediate throw from this call rather than a failed future, while topology, lock and
     * recovery failures fail the returned future.
     */
    CompletableFuture<DeleteSnapshotGlobalState> prepareSnapshotDeletion(
            HybridTimestamp timestamp,
            CreateSnapshotGlobalState createGlobalState,
            @Nullable RestoreSnapshotGlobalState restoreGlobalState
    ) {
        if (!createGlobalState.dependentSnapshotIds().isEmpty()) {
            throw new SnapshotException(String.format("Unable to delete Snapshot %d. It has dependent Snapshots: %s",
                    createGlobalState.snapshotId(),
                    createGlobalState.dependentSnapshotIds()));
        }

        // The delete state reuses the create state's node set, snapshot ID, description and base
        // ID; only the timestamp comes from the caller.
        DeleteSnapshotGlobalState deleteGlobalState = new DeleteSnapshotGlobalState(
                SnapshotStatus.STARTED,
                createGlobalState.nodeNames(),
                createGlobalState.snapshotId(),
                timestamp,
                createGlobalState.description(),
                createGlobalState.baseSnapshotId()
        );

        // Everything after the first topology check runs on the context thread pool and only while
        // the busy lock is held.
        return validateTopology(deleteGlobalState)
                .thenComposeAsync(ignoredValidation -> IgniteUtils.inBusyLockAsync(context.busyLock(), () -> {
                    ByteArray createGlobalKey = MetaStorageKeys.createSnapshotGlobalStateKey(deleteGlobalState.targetSnapshotId());

                    // The snapshot must still have its create state; since the same invoke removes
                    // that key, the condition can succeed for only one deletion of a given
                    // snapshot.
                    Condition condition = Conditions.exists(createGlobalKey);
                    // With a restore state, the restore lock must hold exactly that restore's
                    // operation ID (for example, operation 7 needs the lock to equal
                    // longToBytes(7)); without one, no restore may hold the lock at all.
                    if (restoreGlobalState != null) {
                        condition = condition.and(Conditions.value(MetaStorageKeys.restoreSnapshotLockKey())
                                .eq(ByteUtils.longToBytes(restoreGlobalState.operationId())));
                    } else {
                        condition = condition.and(Conditions.notExists(MetaStorageKeys.restoreSnapshotLockKey()));
                    }

                    // All three writes are applied together or not at all, so publishing the
                    // delete state and removing the create key cannot be seen apart.
                    List<Operation> operations = List.of(
                            Operations.put(
                                    MetaStorageKeys.deleteSnapshotGlobalStateKey(deleteGlobalState.operationId()),
                                    ByteUtils.toBytes(deleteGlobalState)
                            ),
                            Operations.put(
                                    MetaStorageKeys.coordinatorTermKey(deleteGlobalState.operationId()),
                                    ByteUtils.longToBytes(snapshotCoordinatorState.term())
                            ),
                            Operations.remove(createGlobalKey)
                    );

                    // Tracks per-node progress of this operation and is the path through which
                    // every failure below is reported.
                    DeleteSnapshotLocalStateWatch localStateWatch = new DeleteSnapshotLocalStateWatch(
                            context,
                            snapshotCoordinatorState,
                            deleteGlobalState
                    );

                    // Registered before the invoke, so it is listening by the time the delete
                    // state becomes visible.
                    context.metaStorageManager().registerPrefixWatch(
                            MetaStorageKeys.deleteSnapshotLocalStatePrefix(deleteGlobalState.operationId()),
                            localStateWatch
                    );

                    // The empty third list means nothing is written when the condition fails; the
                    // boolean result tells which branch ran.
                    return context.metaStorageManager().invoke(condition, operations, List.of())
                            .handle((success, e) -> {
                                if (e != null) {
                                    LOG.error("Unable to start snapshot deletion {}, operation ID {}: {}",
                                            e,
                                            deleteGlobalState.targetSnapshotId(),
                                            deleteGlobalState.operationId(),
                                            e.getMessage());

                                    // Both failure branches notify the watch before throwing, so
                                    // the operation is marked failed under this node's name.
                                    localStateWatch.onSnapshotFailed(context.nodeName(), e.getMessage());

                                    throw new SnapshotException("Unable to start snapshot deletion: " + e.getMessage(), e);
                                }
                                // False means the create key was already gone or the restore lock
                                // did not match, for example when another deletion removed the key
                                // first or a different restore holds the lock.
                                if (!success) {
                                    localStateWatch.onSnapshotFailed(context.nodeName(), "snapshot is locked");

                                    throw new SnapshotException(String.format(
                                            "Unable to start snapshot deletion %d, operation ID %d: this Snapshot is locked (removing or restoring"
                                                    + " by another operation).",
                                            deleteGlobalState.targetSnapshotId(), deleteGlobalState.operationId()));
                                }

                                return null;
                            })
                            .thenCompose(ignoredResult -> snapshotOperations.removeFromBaseSnapshotDependencies(createGlobalState))
                            .thenCompose(ignoredResult -> revalidateTopologyAndRecover(deleteGlobalState, localStateWatch, createGlobalState))
                            .thenApply(ignoredResult -> deleteGlobalState);
                }),
                context.threadPool()
        );
    }

    /**
     * Fails the future with the snapshot nodes absent from the leader's logical topology; an empty
     * set lets the chain continue.
     */
    private CompletableFuture<Void> validateTopology(DeleteSnapshotGlobalState globalState) {
        return findMissingNodes(globalState).thenAccept(missingNodes -> {
            if (!missingNodes.isEmpty()) {
                throw new SnapshotException(String.format("Unable to delete Snapshot %d. Some nodes are missing from the topology: %s",
                        globalState.targetSnapshotId(),
                        missingNodes
                ));
            }
        });
    }

    /**
     * Computes snapshot nodes minus topology nodes by name: snapshot {A, B, C} against topology
     * {A, C, D} gives {B}, and extra topology nodes do not matter.
     */
    private CompletableFuture<Set<String>> findMissingNodes(DeleteSnapshotGlobalState globalState) {
        return context.logicalTopologyService().logicalTopologyOnLeader().thenApply(topology -> {
            Set<String> topologyNodes = topology.nodes().stream().map(ClusterNodeImpl::name).collect(Collectors.toSet());
            Set<String> snapshotNodes = globalState.nodeNames();

            return CollectionUtils.difference(snapshotNodes, topologyNodes);
        });
    }

    /**
     * Second topology check, made after the deletion is already published, so missing nodes can no
     * longer be rejected up front and lead to recover instead.
     */
    private CompletionStage<Void> revalidateTopologyAndRecover(
            DeleteSnapshotGlobalState globalState,
            DeleteSnapshotLocalStateWatch localStateWatch,
            CreateSnapshotGlobalState createSnapshotState
    ) {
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

            return CompletableFutures.nullCompletedFuture();
        });
    }

    /**
     * Reports the failure to the watch, then writes the create state back with FAILED status. The
     * returned stage always completes exceptionally, carrying either the write error or the
     * human-readable reason.
     */
    private CompletionStage<Void> recover(
            DeleteSnapshotGlobalState globalState,
            DeleteSnapshotLocalStateWatch localStateWatch,
            CreateSnapshotGlobalState createState,
            String reason,
            String humanReadableReason
    ) {
        return localStateWatch.onSnapshotFailed(context.nodeName(), reason).thenCompose(ignored -> {
            // Holds because prepareSnapshotDeletion rejects snapshots with dependents before
            // anything is published.
            assert createState.dependentSnapshotIds().isEmpty();

            // Copies every field of the original create state except the status.
            CreateSnapshotGlobalState failedCreatedState = new CreateSnapshotGlobalState(
                    SnapshotStatus.FAILED,
                    createState.nodeNames(),
                    createState.tableIds(),
                    createState.tableNames(),
                    createState.fromTs(),
                    createState.toTs(),
                    createState.description(),
                    createState.baseSnapshotId(),
                    createState.dependentSnapshotIds()
            );
            return context.metaStorageManager()
                    .put(MetaStorageKeys.createSnapshotGlobalStateKey(failedCreatedState.snapshotId()), ByteUtils.toBytes(failedCreatedState))
                    .handle((success, e) -> {
                        if (e != null) {
                            LOG.error("Unable to recover snapshot deletion {}, operation ID {}: {}",
                                    e,
                                    globalState.targetSnapshotId(),
                                    globalState.operationId(),
                                    e.getMessage());

                            throw new SnapshotException(
                                    String.format("Snapshot %d deletion failed with reason: %s. Unable to recover: %s",
                                            globalState.targetSnapshotId(), humanReadableReason, e.getMessage()),
                                    e
                            );
                        }

                        // Reached after a successful put too: recovery only restores the create
                        // state, and the deletion itself is still reported as failed.
                        throw new SnapshotException(String.format(
                                "Snapshot %d deletion failed with reason: %s.",
                                globalState.targetSnapshotId(), humanReadableReason));
                    });
        });
    }
}
