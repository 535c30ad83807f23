/*
 * Base class for the coordinator's metastorage watches on per-node local snapshot states. Each
 * update is decoded and checked against a concurrent set of nodes still expected to report.
 * STARTED is ignored, each node's terminal status counts once, the operation succeeds when the set
 * empties and fails on the first FAILED report. An atomic flag lets at most one of complete, fail
 * or cancel take effect. Subclasses supply the key parsing and the batch for each outcome; the
 * base adds a coordinator-term write, applies it only if the stored term is not newer, then drops
 * the operation from the coordinator state.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.EntryEvent;
import org.apache.ignite3.internal.metastorage.WatchEvent;
import org.apache.ignite3.internal.metastorage.WatchListener;
import org.apache.ignite3.internal.metastorage.dsl.Conditions;
import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.snapshots.SnapshotManager;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.communication.metastorage.LocalSnapshotState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract watch responsible for listening to Local States and updating the Global State appropriately. This class
 * completes Snapshot Operation once it is either successfully finished, or received an error from one of the nodes.
 */
abstract class LocalSnapshotStateListener implements WatchListener {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotManager.class);

    protected final SnapshotManagerContext context;

    private final SnapshotCoordinatorState snapshotCoordinatorState;

    private final long operationId;

    /**
     * Nodes that have not yet sent a terminal status; it is emptied on completion, failure or
     * cancel, so an empty set also means the operation is finished.
     */
    private final Set<String> expectedNodeNames;

    /**
     * Guards the terminal transition: the first successful compareAndSet among complete, fail and
     * cancel wins, and the others only log.
     */
    private final AtomicBoolean completed = new AtomicBoolean(false);

    LocalSnapshotStateListener(
            SnapshotManagerContext context,
            SnapshotCoordinatorState snapshotCoordinatorState,
            long operationId,
            Set<String> expectedNodeNames
    ) {
        this.context = context;
        this.snapshotCoordinatorState = snapshotCoordinatorState;
        this.operationId = operationId;
        // Copied into a concurrent set because watch callbacks and the recovery failure paths can
        // mutate it from different threads; IgniteUtils.capacity sizes the set for the node count.
        this.expectedNodeNames = ConcurrentHashMap.newKeySet(IgniteUtils.capacity(expectedNodeNames.size()));
        this.expectedNodeNames.addAll(expectedNodeNames);

        // Registration happens in the constructor, so a listener is tracked as ongoing as soon as
        // it exists, before any watch is registered for it.
        snapshotCoordinatorState.onSnapshotOperationStarted(operationId, this);
    }

    protected abstract String nodeNameFromKey(byte[] key);

    final Set<String> expectedNodeNames() {
        return expectedNodeNames;
    }

    @Override
    public final CompletableFuture<Void> onUpdate(WatchEvent event) {
        Collection<EntryEvent> entryEvents = event.entryEvents();
        // An event with several entries is expected to hold only tombstones, as from a batch
        // removal of local-state keys; the watch stops listening instead of parsing them.
        if (entryEvents.size() > 1) {
            assert entryEvents.stream().allMatch(e -> e.newEntry().tombstone()) : entryEvents;
            context.metaStorageManager().unregisterWatch(this);
            return CompletableFutures.nullCompletedFuture();
        }

        Entry entry = event.entryEvent().newEntry();
        String nodeName = nodeNameFromKey(entry.key());
        byte[] stateBytes = entry.value();
        assert stateBytes != null;

        LocalSnapshotState localState = ByteUtils.fromBytes(stateBytes);

        // The result is not awaited: the returned future completes immediately, and errors from
        // the update are only logged.
        onSnapshotStateUpdate(nodeName, localState)
                .whenComplete((v, e) -> {
                    if (e != null) {
                        LOG.error("Error when handling Local State update from node {}: {}", e, nodeName, localState);
                    }
                });
        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public void onError(Throwable e) {
        // No-op.
    }

    private CompletableFuture<Void> onSnapshotStateUpdate(String nodeName, LocalSnapshotState newState) {
        if (expectedNodeNames.isEmpty()) {
            // This means the Global State has been updated before.
            return CompletableFutures.nullCompletedFuture();
        }
        SnapshotStatus status = newState.status();

        LOG.info("Snapshot {} update from node {} with status {}", operationId, nodeName, status);

        if (status == SnapshotStatus.STARTED) {
            // Received an update that does not change the operation outcome, no need to process it.
            return CompletableFutures.nullCompletedFuture();
        }

        // Removing the name is the deduplication step, since a second terminal report from a node,
        // or one from a node outside the operation, finds nothing to remove. Example: expected {a,
        // b}; a COMPLETED leaves {b}; a COMPLETED again is ignored; b COMPLETED leaves {} and the
        // operation completes.
        boolean removed = expectedNodeNames.remove(nodeName);
        if (!removed) {
            // Node has already published update
            return CompletableFutures.nullCompletedFuture();
        }

        switch (status) {
            case COMPLETED:
                return onSnapshotComplete(nodeName);
            case FAILED:
                // A single FAILED report fails the whole operation, even while other nodes are
                // still pending.
                return onSnapshotFailed(nodeName, newState.errorMessage());
            default:
                return CompletableFuture.failedFuture(new AssertionError("Unexpected status: " + status));

        }
    }

    final CompletableFuture<Void> onSnapshotComplete(String nodeName) {
        // Only the report that empties the set goes further; if two callers both see it empty, the
        // compareAndSet below admits only one.
        if (!expectedNodeNames.isEmpty()) {
            // We have not obtained enough replies for complete event.
            return CompletableFutures.nullCompletedFuture();
        }
        if (!completed.compareAndSet(false, true)) {
            LOG.warn("Snapshot operation {} has been already completed", operationId);
            return CompletableFutures.nullCompletedFuture();
        }

        LOG.info("Snapshot operation {} complete", operationId);
        // Stops the watch before the terminal batch is built, so later local-state updates are no
        // longer delivered to it.
        context.metaStorageManager().unregisterWatch(this);

        return onSnapshotCompleteImpl(operationId, nodeName).thenCompose(this::transitionToTerminalState);
    }

    protected abstract CompletableFuture<List<Operation>> onSnapshotCompleteImpl(long operationId, String nodeName);

    /**
     * Cancels locally: clears the expected set so any in-flight update returns early, and stops
     * the watch, without writing any global state.
     */
    final void cancel() {
        if (!completed.compareAndSet(false, true)) {
            LOG.warn("Snapshot operation {} has been already completed", operationId);
            return;
        }

        expectedNodeNames.clear();

        LOG.info("Snapshot operation {} canceled", operationId);
        context.metaStorageManager().unregisterWatch(this);
    }

    final CompletableFuture<Void> onSnapshotFailed(String nodeName, @Nullable String errorMessage) {
        if (!completed.compareAndSet(false, true)) {
            LOG.warn("Snapshot operation {} has been already completed", operationId);
            return CompletableFutures.nullCompletedFuture();
        }

        // Clearing the set makes every later update return early in onSnapshotStateUpdate.
        expectedNodeNames.clear();

        // A null errorMessage is formatted as the text "null".
        String description = String.format("Snapshot process failed on node \"%s\": %s", nodeName, errorMessage);

        LOG.info("Snapshot operation {} failed, reason: {}", operationId, description);
        context.metaStorageManager().unregisterWatch(this);

        return onSnapshotFailedImpl(operationId, nodeName, description).thenCompose(this::transitionToTerminalState);
    }

    protected abstract CompletableFuture<List<Operation>> onSnapshotFailedImpl(long operationId, String nodeName, String message);

    private CompletableFuture<Void> transitionToTerminalState(List<Operation> operations) {
        // The term key makes the terminal write conditional on this coordinator still holding the
        // newest term.
        ByteArray coordinatorTermKey = MetaStorageKeys.coordinatorTermKey(operationId);
        var termBytes = ByteUtils.longToBytes(snapshotCoordinatorState.term());

        ArrayList<Operation> operationsWithTermUpdate = new ArrayList<>(operations);

        operationsWithTermUpdate.add(Operations.put(coordinatorTermKey, termBytes));

        // Applied only if the stored term is less than or equal to this coordinator's term.
        // Example: stored 4 and own 5 means the batch is applied and 5 is stored; stored 6 and own
        // 5 means nothing is written, and the newer coordinator finishes the operation.
        return context.metaStorageManager()
                .invoke(Conditions.value(coordinatorTermKey).le(termBytes), operationsWithTermUpdate, List.of())
                .handle((success, e) -> {
                    if (e != null) {
                        LOG.error("Unable to complete Snapshot {}", e, operationId);
                    } else if (success) {
                        snapshotCoordinatorState.onSnapshotOperationComplete(operationId);
                    } else {
                        LOG.info("Snapshot Coordinator has changed, Snapshot process will be completed by the new Coordinator.");
                    }
                    return null;
                });
    }
}
