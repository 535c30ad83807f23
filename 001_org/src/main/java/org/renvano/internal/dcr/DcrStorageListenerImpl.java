/*
 * Turns metastorage changes to replication entries into local start, stop and flush calls on the
 * local replication manager, acting only for entries whose worker node is this node. onAdd and
 * onUpdate use the entry's running flag and worker node to decide whether to start.
 * startReplication gives the manager a callback that writes the outcome back into the store:
 * STOPPED when the replication finishes, or FAILED with an exception entry when it fails. Each
 * listener method returns an already completed future, except when it starts a replication; then
 * it returns the manager's start future.
 */
package org.renvano.internal.dcr;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.ExceptionUtils;
import org.renvano.internal.dcr.metastorage.DcrStorage;
import org.renvano.internal.dcr.metastorage.DcrStorageListener;
import org.renvano.internal.dcr.metastorage.ExceptionEntry;
import org.renvano.internal.dcr.metastorage.ReplicationEntry;

/**
 * Listens metastorage updates and performs corresponding actions on this node.
 */
class DcrStorageListenerImpl implements DcrStorageListener {
    private static final IgniteLogger LOG = Loggers.forClass(DcrStorageListenerImpl.class);

    private final String nodeName;

    private final LocalReplicationManager dcrLocal;

    private final DcrStorage store;

    public DcrStorageListenerImpl(
            String nodeName,
            LocalReplicationManager dcrLocal,
            DcrStorage store
    ) {
        this.nodeName = nodeName;
        this.dcrLocal = dcrLocal;
        this.store = store;
    }

    /**
     * Stops the local replication by name whatever the removed entry held; the entry argument is
     * not read.
     */
    @Override
    public CompletableFuture<Void> onRemove(String name, ReplicationEntry entry) {
        dcrLocal.stopReplication(name);
        return CompletableFutures.nullCompletedFuture();
    }

    /**
     * The callback maps the final event into a store update keyed by name; any state other than
     * FINISHED or FAILED is recorded as a failure with an IllegalStateException.
     */
    private CompletableFuture<Void> startReplication(String name, ReplicationEntry entry) {
        return dcrLocal.startReplication(name, ReplicationStartOptions.fromEntry(entry), event -> {
            switch (event.state()) {
                case FINISHED:
                    store.update(
                            name,
                            currentEntry -> currentEntry.toBuilder().status(ReplicationStatus.STOPPED).build(),
                            true
                    );
                    break;
                case FAILED:
                    processReplicationException(name, event.error());
                    break;
                default:
                    processReplicationException(name, new IllegalStateException("Unrecognized replication event type."));
                    break;
            }
        });
    }

    @Override
    public CompletableFuture<Void> onAdd(String name, ReplicationEntry entry) {
        // Both conditions are needed: a running entry assigned to another node, or a stopped entry
        // assigned here, starts nothing on this node.
        if (entry.isRunning() && Objects.equals(entry.workerNode(), nodeName)) {
            return startReplication(name, entry);
        }
        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public CompletableFuture<Void> onUpdate(String name, ReplicationEntry oldEntry, ReplicationEntry newEntry) {
        boolean wasRunning = oldEntry.isRunning();
        boolean isRunning = newEntry.isRunning();
        // When the new worker is another node, a replication that just moved away from this node is
        // stopped here; nothing else is done.
        if (!Objects.equals(newEntry.workerNode(), nodeName)) {
            dcrLocal.stopReplication(name);
            return CompletableFutures.nullCompletedFuture();
        }
        // Going from running to not running while this node is still the worker stops only the
        // tables whose status in the new entry is STOPPED; for example statuses {a: STOPPED, b:
        // FAILED} pass just [a] to the manager.
        if (wasRunning && !isRunning) {
            var tableToStop = newEntry.tableStatuses().entrySet()
                    .stream()
                    .filter(entry -> entry.getValue() == ReplicationStatus.STOPPED)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            dcrLocal.stopReplication(name, tableToStop);
            return CompletableFutures.nullCompletedFuture();
        }
        // A flush point is forwarded only when it is set and differs from the old one, so repeated
        // updates carrying the same point do not flush again.
        Instant flushPoint = newEntry.flushPoint();
        if (flushPoint != null && !flushPoint.equals(oldEntry.flushPoint())) {
            dcrLocal.flushReplication(name, flushPoint);
        }
        // Start if the replication became running, or if a running replication was moved to this node.
        if (!wasRunning && isRunning || wasRunning && !Objects.equals(oldEntry.workerNode(), nodeName)) {
            return startReplication(name, newEntry);
        }
        return CompletableFutures.nullCompletedFuture();
    }

    private void processReplicationException(String name, Throwable throwable) {
        // The cause is unwrapped first so that a cancellation wrapped in another exception is
        // still treated as a stop and only logged, leaving the stored entry untouched.
        Throwable e = ExceptionUtils.unwrapCause(throwable);
        if (e instanceof CancellationException) {
            LOG.info("Replication {} was stopped.", name);
            return;
        }
        store.update(
                name,
                entry -> entry.toBuilder()
                        .status(ReplicationStatus.FAILED)
                        .exception(ExceptionEntry.fromException(nodeName, e))
                        .build(),
                true
        );
    }
}
