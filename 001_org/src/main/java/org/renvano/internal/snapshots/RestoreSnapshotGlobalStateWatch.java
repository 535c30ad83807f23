/*
 * Reacts to metastorage entries that carry the global state of a snapshot restoration. A STARTED
 * state addressed to this node starts a chain on the thread pool. The chain writes a STARTED local
 * state keyed by operation ID and node name, and the SnapshotReader then restores the target
 * snapshot. On success the final local state is COMPLETED with the row count taken from the
 * returned SnapshotMeta. On failure it is FAILED, unless the coordinator cancelled the operation.
 * A FAILED global state cancels the local operation and removes the local state key, while
 * PREPARED and COMPLETED are ignored.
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
import org.renvano.internal.snapshots.communication.metastorage.LocalSnapshotState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.jetbrains.annotations.Nullable;

/**
 * Watch for listening the restoration of a snapshot.
 */
class RestoreSnapshotGlobalStateWatch extends AbstractGlobalStateWatch {
    private static final IgniteLogger LOG = Loggers.forClass(RestoreSnapshotGlobalStateWatch.class);

    private final SnapshotReader snapshotReader;

    RestoreSnapshotGlobalStateWatch(SnapshotManagerContext context) {
        super(context);

        snapshotReader = new SnapshotReader(context);
    }

    /**
     * Only STARTED is filtered by the node list, so every node receiving FAILED cancels and
     * removes its key. Unknown statuses raise an AssertionError on the delivering thread.
     */
    @Override
    void processNewStateEntry(Entry entry) {
        RestoreSnapshotGlobalState globalState = ByteUtils.fromBytes(entry.value());

        switch (globalState.status()) {
            case STARTED:
                if (!globalState.nodeNames().contains(context.nodeName())) {
                    LOG.info("Received a snapshot restoration request, but the node is not in the list of target nodes, skipping.");

                    break;
                }

                context.threadPool().execute(() -> {
                    LOG.info("Starting restoration of snapshot {}, operation ID = {}.",
                            globalState.targetSnapshotId(), globalState.operationId());

                    startSnapshotRestoration(globalState);
                });

                break;

            case FAILED:
                context.threadPool().execute(() -> {
                    LOG.info("Restoration of snapshot failed [target snapshot ID = {}, operation ID = {}, reason = {}]",
                            globalState.targetSnapshotId(), globalState.operationId(), globalState.description());

                    cancelSnapshotRestoration(globalState);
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
     * The context points at the target snapshot's directory. handleAsync forwards the SnapshotMeta
     * or the error, including a failed initial put, to finalizeLocalState.
     * thenCompose(Function.identity()) makes complete() wait for the final metastorage write.
     */
    private void startSnapshotRestoration(RestoreSnapshotGlobalState globalState) {
        var snapshotContext = new SnapshotContext<>(
                globalState,
                context.snapshotsFileSystem().snapshotDir(globalState.targetSnapshotId()),
                context.busyLock()
        );

        registerSnapshotOperation(snapshotContext);

        initializeLocalState(snapshotContext)
                .thenComposeAsync(unused -> snapshotReader.restoreSnapshot(snapshotContext), context.threadPool())
                .handleAsync((snapshotMeta, e) -> finalizeLocalState(snapshotContext, snapshotMeta, e), context.threadPool())
                .thenCompose(Function.identity())
                .whenComplete((unused, e) -> snapshotContext.complete());
    }

    /**
     * A cancelled context or a stopping node returns a failed future, which makes the chain skip
     * the reader and go straight to finalization.
     */
    private CompletableFuture<Void> initializeLocalState(SnapshotContext<RestoreSnapshotGlobalState> snapshotContext) {
        return snapshotContext.inBusyLockAsync(() -> {
            ByteArray localStateKey = MetaStorageKeys.restoreSnapshotLocalStateKey(snapshotContext.operationId(), context.nodeName());

            var localState = new LocalSnapshotState(SnapshotStatus.STARTED, 0L);

            return context.metaStorageManager().put(localStateKey, ByteUtils.toBytes(localState)).whenComplete((v, e) -> {
                if (e != null) {
                    LOG.error("Unable to initialize local snapshot state", e);
                }
            });
        });
    }

    /**
     * Takes the node-wide busy lock, not the context's, so finalization still happens after a
     * cancellation and only a stopping node stops it. It returns the conditional invoke's future,
     * or a future of null when the coordinator cancelled.
     */
    private CompletableFuture<Boolean> finalizeLocalState(SnapshotContext<RestoreSnapshotGlobalState> snapshotContext,
            @Nullable SnapshotMeta snapshotMeta,
            @Nullable Throwable e) {
        return IgniteUtils.inBusyLockAsync(context.busyLock(), () -> {
            byte[] finalState;

            if (e == null) {
                LOG.info("Data for Snapshot {} has been successfully restored.", snapshotContext.snapshotState().targetSnapshotId());

                assert snapshotMeta != null;

                // Sums entry counts across all partitions of all restored tables. For example, {0:
                // 3, 1: 4} and {2: 5} give 12.
                long numRows = snapshotMeta.tableSnapshotMetas().stream()
                        .flatMap(tableSnapshotMeta -> tableSnapshotMeta.numEntriesByPartitionId().values().stream())
                        .mapToLong(Long::longValue)
                        .sum();
                finalState = ByteUtils.toBytes(new LocalSnapshotState(SnapshotStatus.COMPLETED, numRows));
            } else {
                Throwable unwrapped = ExceptionUtils.unwrapCause(e);

                // The cancellation test looks at the unwrapped cause, since the error reaching
                // handleAsync may be wrapped, for instance in a CompletionException.
                if (unwrapped instanceof SnapshotCancelledException) {
                    LOG.info("Snapshot {} restoration has been cancelled", snapshotContext.snapshotState().targetSnapshotId());
                } else {
                    LOG.error("Error when restoring Snapshot {}.", e, snapshotContext.snapshotState().targetSnapshotId());
                }

                // This holds only if the coordinator cancelled before any local cancel. After a
                // local cancel, cancelByCoordinator changes nothing, and FAILED is written.
                if (snapshotContext.isCancelledByCoordinator()) {
                    // We do not update the local state, because the operation has been cancelled by the coordinator.

                    return CompletableFutures.nullCompletedFuture();
                }

                finalState = ByteUtils.toBytes(new LocalSnapshotState(SnapshotStatus.FAILED, 0L, formatErrorMessage(unwrapped)));
            }

            ByteArray localStateKey = MetaStorageKeys.restoreSnapshotLocalStateKey(snapshotContext.operationId(), context.nodeName());

            // The write happens only while the key exists, so a key already removed by
            // cancelSnapshotRestoration is not brought back.
            CompletableFuture<Boolean> invokeFuture = context.metaStorageManager().invoke(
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
     * Produces the class's toString, a colon and the message, e.g. class java.io.IOException: disk
     * full. A null message appears as null.
     */
    private static String formatErrorMessage(Throwable e) {
        return String.format("%s: %s", e.getClass(), e.getMessage());
    }

    /**
     * Removes the local state key after the cancellation future completes, whether it succeeded or
     * failed. The removal is not guarded by the busy lock and its future is not awaited.
     */
    private void cancelSnapshotRestoration(RestoreSnapshotGlobalState globalState) {
        // The snapshot directory is not removed here.
        cancelOngoingSnapshotOperationDueToRemoteFailure(globalState.operationId())
                .whenComplete((v, e) -> {
                    ByteArray localStateKey = MetaStorageKeys.restoreSnapshotLocalStateKey(globalState.operationId(), context.nodeName());

                    context.metaStorageManager().remove(localStateKey);
                });
    }
}
