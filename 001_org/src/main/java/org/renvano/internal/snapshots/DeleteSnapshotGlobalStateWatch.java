/*
 * Reacts to metastorage entries that carry the global state of a snapshot deletion. A STARTED
 * state addressed to this node starts a chain on the thread pool. The chain writes a STARTED local
 * state keyed by operation ID and node name, has the SnapshotDeleter remove the target snapshot,
 * then writes a COMPLETED or FAILED local state. A FAILED global state cancels the local operation
 * and removes the local state key. PREPARED and COMPLETED need no action on this node.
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
import org.apache.ignite3.internal.util.ExceptionUtils;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.LocalSnapshotState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Watch for listening the deletion of a snapshot.
 */
class DeleteSnapshotGlobalStateWatch extends AbstractGlobalStateWatch {
    private static final IgniteLogger LOG = Loggers.forClass(DeleteSnapshotGlobalStateWatch.class);

    private final SnapshotDeleter snapshotDeleter;

    DeleteSnapshotGlobalStateWatch(SnapshotManagerContext context) {
        super(context);

        snapshotDeleter = new SnapshotDeleter(context);
    }

    /**
     * Only STARTED is filtered by the node list. A status outside the four listed ones raises an
     * AssertionError on the thread that delivered the entry.
     */
    @Override
    void processNewStateEntry(Entry entry) {
        DeleteSnapshotGlobalState globalState = ByteUtils.fromBytes(entry.value());

        switch (globalState.status()) {
            case STARTED:
                if (!globalState.nodeNames().contains(context.nodeName())) {
                    LOG.info("Received a snapshot deletion request, but the node is not in the list of target nodes, skipping.");

                    break;
                }

                context.threadPool().execute(() -> {
                    LOG.info("Starting deletion of snapshot {}, operation ID = {}.",
                            globalState.targetSnapshotId(), globalState.operationId());

                    startSnapshotDeletion(globalState);
                });

                break;

            case FAILED:
                context.threadPool().execute(() -> {
                    LOG.info("Deletion of snapshot failed [target snapshot ID = {}, operation ID = {}, reason = {}]",
                            globalState.targetSnapshotId(), globalState.operationId(), globalState.description());

                    cancelSnapshotDeletion(globalState);
                });

                break;

            case PREPARED:
            case COMPLETED:
                break;

            default:
                throw new AssertionError("Unexpected snapshot status: " + globalState.status());
        }
    }

    /**
     * Same chain as for creation. handleAsync hands success or failure to finalizeLocalState.
     * thenCompose(Function.identity()) waits for the final write, and complete() runs whatever the
     * outcome. If the initial put fails, the deleter never runs.
     */
    private void startSnapshotDeletion(DeleteSnapshotGlobalState globalState) {
        var snapshotContext = new SnapshotContext<>(
                globalState,
                context.snapshotsFileSystem().snapshotDir(globalState.targetSnapshotId()),
                context.busyLock()
        );

        registerSnapshotOperation(snapshotContext);

        initializeLocalState(snapshotContext)
                .thenComposeAsync(unused -> snapshotDeleter.deleteSnapshot(snapshotContext), context.threadPool())
                .handleAsync((unused, e) -> finalizeLocalState(snapshotContext, e), context.threadPool())
                .thenCompose(Function.identity())
                .whenComplete((unused, e) -> snapshotContext.complete());
    }

    /**
     * Fails without writing anything if the context is already cancelled or the node is stopping.
     */
    private CompletableFuture<Void> initializeLocalState(SnapshotContext<DeleteSnapshotGlobalState> snapshotContext) {
        return snapshotContext.inBusyLockAsync(() -> {
            ByteArray localStateKey = MetaStorageKeys.deleteSnapshotLocalStateKey(snapshotContext.operationId(), context.nodeName());

            var localState = new LocalSnapshotState(SnapshotStatus.STARTED, 0L);

            return context.metaStorageManager().put(localStateKey, ByteUtils.toBytes(localState)).whenComplete((v, e) -> {
                if (e != null) {
                    LOG.error("Unable to initialize local snapshot state", e);
                }
            });
        });
    }

    /**
     * Unlike creation and restoration, there is no coordinator-cancel check here. Every failure, a
     * SnapshotCancelledException included, is stored as FAILED with the formatted cause, and the
     * row count is always 0. The node-wide busy lock lets this run after the context was
     * cancelled.
     */
    private CompletableFuture<Boolean> finalizeLocalState(SnapshotContext<DeleteSnapshotGlobalState> snapshotContext, @Nullable Throwable e) {
        return IgniteUtils.inBusyLockAsync(context.busyLock(), () -> {
            byte[] finalState;

            if (e == null) {
                LOG.info("Data for Snapshot {} has been successfully deleted.", snapshotContext.snapshotState().targetSnapshotId());

                finalState = ByteUtils.toBytes(new LocalSnapshotState(SnapshotStatus.COMPLETED, 0L));
            } else {
                LOG.error("Error when deleting Snapshot {}.", e, snapshotContext.operationId());

                finalState = ByteUtils.toBytes(new LocalSnapshotState(SnapshotStatus.FAILED, 0L,
                        formatErrorMessage(ExceptionUtils.unwrapCause(e))));
            }

            ByteArray localStateKey = MetaStorageKeys.deleteSnapshotLocalStateKey(snapshotContext.operationId(), context.nodeName());

            // Writes only if the local state key still exists, so a key already removed by
            // cancelSnapshotDeletion stays removed.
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
     * Gives the class's toString and the message, such as class java.io.IOException: disk full.
     */
    private static String formatErrorMessage(Throwable e) {
        return String.format("%s: %s", e.getClass(), e.getMessage());
    }

    /**
     * Removes the local state key once the cancellation future completes, whether it succeeded or
     * failed. No busy lock guards the removal, its future is not awaited, and the snapshot
     * directory is left in place.
     */
    private void cancelSnapshotDeletion(DeleteSnapshotGlobalState globalState) {
        cancelOngoingSnapshotOperationDueToRemoteFailure(globalState.operationId())
                .whenComplete((v, e) -> {
                    ByteArray localStateKey = MetaStorageKeys.deleteSnapshotLocalStateKey(globalState.operationId(), context.nodeName());

                    context.metaStorageManager().remove(localStateKey);
                });
    }
}
