package org.renvano.internal.snapshots;

import static org.apache.ignite3.internal.replicator.LocalReplicaEvent.AFTER_REPLICA_STARTED;
import static org.apache.ignite3.internal.replicator.LocalReplicaEvent.BEFORE_REPLICA_STOPPED;
import static org.apache.ignite3.internal.util.CompletableFutures.falseCompletedFuture;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.EntryEvent;
import org.apache.ignite3.internal.metastorage.WatchEvent;
import org.apache.ignite3.internal.metastorage.WatchListener;

/**
 * Base watch listener implementation for Global Snapshot state updates. This implementation supports subscription to local replica health
 * state changes, delegating the handling of underlying state updates to concrete implementation in {@link #processNewStateEntry(Entry)}.
 */
abstract class AbstractGlobalStateWatch implements WatchListener {
    private static final IgniteLogger LOG = Loggers.forClass(AbstractGlobalStateWatch.class);

    protected final SnapshotManagerContext context;

    /**
     * Holds in-flight operations by id. An entry is added on registration and removed when its
     * completion future finishes, whether it succeeds or fails.
     */
    private final Map<Long, SnapshotContext<?>> ongoingSnapshotOperationById = new ConcurrentHashMap<>();

    AbstractGlobalStateWatch(SnapshotManagerContext context) {
        this.context = context;

        // Cancel ongoing operations due to local replica changes.
        context.replicaManager().listen(AFTER_REPLICA_STARTED, parameters -> {
            // Any local replica start or stop cancels every ongoing operation on this node.
            // Returning false keeps the listener subscribed.
            cancelAllOngoingSnapshotsOperationsDueToLocalFailure();

            return falseCompletedFuture();
        });
        context.replicaManager().listen(BEFORE_REPLICA_STOPPED, parameters -> {
            cancelAllOngoingSnapshotsOperationsDueToLocalFailure();

            return falseCompletedFuture();
        });
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> onUpdate(WatchEvent event) {
        // While the node is stopping, the update is skipped and a completed future is returned, so
        // the watch pipeline is not blocked.
        if (!context.busyLock().enterBusy()) {
            LOG.debug("Skipping Global Snapshot state update because the node is stopping");

            return nullCompletedFuture();
        }

        try {
            for (EntryEvent entryEvent : event.entryEvents()) {
                Entry entry = entryEvent.newEntry();

                // Entries with no value are removed keys and carry no state to process.
                if (entry.value() != null) {
                    processNewStateEntry(entry);
                }
            }

            return nullCompletedFuture();
        } finally {
            // Released in finally so the busy lock is freed even if processNewStateEntry throws.
            context.busyLock().leaveBusy();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onError(Throwable e) {

    }

    /**
     * Process the new entry in the Global Snapshot state.
     *
     * @param entry New entry.
     */
    abstract void processNewStateEntry(Entry entry);

    /**
     * Cancels the ongoing operation on the node.
     *
     * @param operationId Id of the operation.
     */
    CompletableFuture<Void> cancelOngoingSnapshotOperationDueToRemoteFailure(long operationId) {
        // An unknown id, meaning the operation is not running here or has already finished,
        // completes immediately.
        SnapshotContext<?> snapshotContext = ongoingSnapshotOperationById.get(operationId);

        if (snapshotContext == null) {
            return nullCompletedFuture();
        }

        // Coordinator-driven cancellation uses cancelByCoordinator, which is distinct from the
        // local cancel() below.
        snapshotContext.cancelByCoordinator();

        return snapshotContext.completionFuture();
    }

    /**
     * Cancels all ongoing operations on the node.
     */
    CompletableFuture<Void> cancelAllOngoingSnapshotsOperationsDueToLocalFailure() {
        // Works on the operations registered at call time. With none registered, allOf on an empty
        // array completes at once.
        CompletableFuture<?>[] cancelFutures = ongoingSnapshotOperationById.values().stream().map(snapshotContext -> {
            snapshotContext.cancel();

            return snapshotContext.completionFuture();
        }).toArray(CompletableFuture[]::new);

        return CompletableFuture.allOf(cancelFutures);
    }

    /**
     * Register the ongoing operation.
     *
     * @param snapshotContext Context of the running operation.
     */
    void registerSnapshotOperation(SnapshotContext<?> snapshotContext) {
        // Registering an id that already exists replaces the earlier context.
        ongoingSnapshotOperationById.put(snapshotContext.operationId(), snapshotContext);

        // If the operation has already completed, this removal runs immediately.
        snapshotContext.completionFuture().whenComplete((v, e) -> ongoingSnapshotOperationById.remove(snapshotContext.operationId()));
    }
}
