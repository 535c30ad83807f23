/*
 * Reacts to metastorage entries that carry the global state of a snapshot creation and runs this
 * node's part of it. A STARTED state addressed to this node runs a chain on the context thread
 * pool. The chain registers the operation and writes a STARTED local state under a key built from
 * the snapshot ID and node name. The SnapshotWriter then creates the snapshot, and the outcome is
 * written back as a COMPLETED or FAILED local state. A FAILED global state cancels the local
 * operation, deletes the snapshot directory and removes that key. A SnapshotContext per operation
 * carries the cancellation marker and busy lock used by these steps.
 */
package org.renvano.internal.snapshots;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.dsl.Conditions;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.ExceptionUtils;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.LocalSnapshotState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Watch for listening the creation of a new snapshot.
 */
class CreateSnapshotGlobalStateWatch extends AbstractGlobalStateWatch {
    private static final IgniteLogger LOG = Loggers.forClass(CreateSnapshotGlobalStateWatch.class);

    private final SnapshotWriter snapshotWriter;

    CreateSnapshotGlobalStateWatch(SnapshotManagerContext context) {
        super(context);

        snapshotWriter = new SnapshotWriter(context);
    }

    /**
     * Decodes the entry value into the global state. Only STARTED and FAILED cause work, and any
     * other status is ignored. The work is handed to the thread pool, so this method returns
     * without waiting for it.
     */
    @Override
    void processNewStateEntry(Entry entry) {
        CreateSnapshotGlobalState globalState = ByteUtils.fromBytes(entry.value());

        if (globalState.status() == SnapshotStatus.STARTED) {
            // The node list filter applies only to STARTED; a FAILED state is acted on by every
            // node that receives it.
            if (!globalState.nodeNames().contains(context.nodeName())) {
                LOG.info("Received a snapshot request, but the node is not in the list of target nodes, skipping.");

                return;
            }

            context.threadPool().execute(() -> {
                LOG.info("Starting snapshot creation, snapshotId = {}.", globalState.snapshotId());

                startSnapshotCreation(globalState);
            });
        } else if (globalState.status() == SnapshotStatus.FAILED) {
            context.threadPool().execute(() -> {
                LOG.info("Creation of snapshot {} failed, removing created data.", globalState.snapshotId());

                cancelSnapshotCreation(globalState);
            });
        }
    }

    /**
     * handleAsync passes either the SnapshotMeta or the error to finalizeLocalState. This includes
     * the case where the initial put failed and the writer never ran. Its result is a future of a
     * future. thenCompose(Function.identity()) flattens it, so complete() runs only after the
     * final metastorage write has finished, whatever the outcome.
     */
    private void startSnapshotCreation(CreateSnapshotGlobalState globalState) {
        var snapshotContext = new SnapshotContext<>(
                globalState,
                context.snapshotsFileSystem().snapshotDir(globalState.snapshotId()),
                context.busyLock()
        );

        registerSnapshotOperation(snapshotContext);

        initializeLocalState(snapshotContext)
                .thenComposeAsync(unused -> snapshotWriter.createSnapshot(snapshotContext), context.threadPool())
                .handleAsync((snapshotMeta, e) -> finalizeLocalState(snapshotContext, snapshotMeta, e), context.threadPool())
                .thenCompose(Function.identity())
                .whenComplete((unused, e) -> snapshotContext.complete());
    }

    /**
     * Goes through the context's busy lock. A context already cancelled, or a stopping node,
     * yields a failed future, and the writer step is then skipped. A failed put is logged and
     * still propagated down the chain.
     */
    private CompletableFuture<Void> initializeLocalState(SnapshotContext<CreateSnapshotGlobalState> snapshotContext) {
        return snapshotContext.inBusyLockAsync(() -> {
            ByteArray localStateKey = MetaStorageKeys.createSnapshotLocalStateKey(snapshotContext.snapshotState().snapshotId(),
                    context.nodeName());

            var localState = new LocalSnapshotState(SnapshotStatus.STARTED, 0L);

            return context.metaStorageManager().put(localStateKey, ByteUtils.toBytes(localState)).whenComplete((v, e) -> {
                if (e != null) {
                    LOG.error("Unable to initialize local snapshot state", e);
                }
            });
        });
    }

    /**
     * Uses the node-wide busy lock rather than the context's. This way the final state is still
     * written after the operation was cancelled, and only a stopping node prevents it. The result
     * is the invoke future, or a future of null when the coordinator cancelled.
     */
    private CompletableFuture<Boolean> finalizeLocalState(SnapshotContext<CreateSnapshotGlobalState> snapshotContext,
            @Nullable SnapshotMeta snapshotMeta,
            @Nullable Throwable e) {
        return IgniteUtils.inBusyLockAsync(context.busyLock(), () -> {
            long snapshotId = snapshotContext.snapshotState().snapshotId();

            byte[] finalState;

            if (e == null) {
                LOG.info("Data for Snapshot {} has been successfully saved.", snapshotId);

                assert snapshotMeta != null;

                // Row count is the sum of per-partition entry counts over all tables. For example,
                // tables with partitions {0: 10, 1: 5} and {0: 7} give 10 + 5 + 7 = 22.
                long numRows = snapshotMeta.tableSnapshotMetas().stream()
                        .flatMap(tableSnapshotMeta -> tableSnapshotMeta.numEntriesByPartitionId().values().stream())
                        .mapToLong(Long::longValue)
                        .sum();

                finalState = ByteUtils.toBytes(new LocalSnapshotState(SnapshotStatus.COMPLETED, numRows));
            } else {
                Throwable unwrapped = ExceptionUtils.unwrapCause(e);

                if (unwrapped instanceof SnapshotCancelledException) {
                    LOG.info("Snapshot {} has been cancelled.", snapshotId);
                } else {
                    LOG.error("Error when creating Snapshot {}.", e, snapshotId);
                }

                // cancelByCoordinator only takes effect when no cancellation was recorded before.
                // A local cancel that came first therefore still leads to a FAILED state being
                // written.
                if (snapshotContext.isCancelledByCoordinator()) {
                    // The local state is not updated when the coordinator has cancelled the operation.

                    return CompletableFutures.nullCompletedFuture();
                }

                finalState = ByteUtils.toBytes(new LocalSnapshotState(SnapshotStatus.FAILED, 0L, formatErrorMessage(unwrapped)));
            }

            ByteArray localStateKey = MetaStorageKeys.createSnapshotLocalStateKey(snapshotId, context.nodeName());

            // The put is conditioned on the key still existing. A local state removed in the
            // meantime, as cancelSnapshotCreation does, is therefore not written back.
            var invokeFuture = context.metaStorageManager().invoke(
                    Conditions.exists(localStateKey),
                    List.of(Operations.put(localStateKey, finalState)),
                    List.of()
            );

            return invokeFuture.whenComplete((v, e2) -> {
                if (e2 != null) {
                    LOG.error("Unable to finalize local snapshot state", e2);
                }
            });
        });
    }

    /**
     * Joins the class's toString and the message, e.g. class java.io.IOException: disk full. A
     * null message prints as null.
     */
    private static String formatErrorMessage(Throwable e) {
        return String.format("%s: %s", e.getClass(), e.getMessage());
    }

    /**
     * Runs after the cancellation future completes, successfully or not. The directory is deleted
     * even while the node is stopping; only the metastorage removal is guarded by the busy lock,
     * and its future is not awaited.
     */
    private void cancelSnapshotCreation(CreateSnapshotGlobalState globalState) {
        cancelOngoingSnapshotOperationDueToRemoteFailure(globalState.operationId())
                .whenComplete((v, e) -> {
                    context.snapshotsFileSystem().snapshotDir(globalState.snapshotId()).delete();

                    if (!context.busyLock().enterBusy()) {
                        LOG.debug("Skipping removal of local snapshot state, because the node is stopping");

                        return;
                    }

                    try {
                        ByteArray localStateKey = MetaStorageKeys.createSnapshotLocalStateKey(globalState.snapshotId(), context.nodeName());

                        context.metaStorageManager().remove(localStateKey);
                    } finally {
                        context.busyLock().leaveBusy();
                    }
                });
    }
}
