/*
 * Turns changes to stored replication entries into actions on this node's LocalReplicationManager.
 * A new entry starts locally only when it is running and names this node as worker; a removed
 * entry stops locally on every node; an update is handled as hand-off, table stop, flush and
 * start, in that order. Events from a started replication write back to the same store: a finished
 * run marks the entry STOPPED, and failures other than cancellation are passed to DcrErrorHandler.
 */
package org.renvano.internal.dcr;

import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;
import static org.renvano.internal.dcr.ReplicationStatus.REPLICATING;
import static org.renvano.internal.dcr.ReplicationStatus.STOPPED;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.util.ExceptionUtils;
import org.renvano.internal.dcr.metastorage.DcrStorage;
import org.renvano.internal.dcr.metastorage.DcrStorageListener;
import org.renvano.internal.dcr.metastorage.ReplicationEntry;

class DcrStorageListenerImpl implements DcrStorageListener {
    /** Logger instance. */
    private static final IgniteLogger LOG = Loggers.forClass(DcrStorageListenerImpl.class);

    private final String nodeName;
    private final LocalReplicationManager dcrLocal;

    private final DcrStorage store;

    public DcrStorageListenerImpl(String nodeName, LocalReplicationManager dcrLocal, DcrStorage store) {
        this.nodeName = nodeName;
        this.dcrLocal = dcrLocal;

        this.store = store;
    }

    @Override
    public CompletableFuture<Void> onRemove(String name, ReplicationEntry entry) {
        // Runs on every node, whether or not it was the worker.
        dcrLocal.stopReplication(name);

        return nullCompletedFuture();
    }

    private CompletableFuture<Void> startReplication(String name, ReplicationEntry entry) {
        // The callback runs once per replication event; FINISHED rewrites only the stored status,
        // to STOPPED.
        return dcrLocal.startReplication(name, ReplicationStartOptions.fromEntry(entry), event -> {
            switch (event.state()) {
                case FINISHED: {
                    this.store.update(
                            name,
                            currentEntry -> currentEntry.toBuilder()
                                    .status(ReplicationStatus.STOPPED)
                                    .build(),
                            true
                    );
                    break;
                }
                case FAILED: {
                    processReplicationException(name, event.error());
                    break;
                }
                // Any other event state goes through the same failure path as FAILED.
                default: {
                    processReplicationException(
                            name,
                            new IllegalStateException("Unrecognized replication event type.")
                    );
                    break;
                }
            }
        });
    }

    @Override
    public CompletableFuture<Void> onAdd(String name, ReplicationEntry entry) {
        // Entries that are added stopped, or assigned to another node, need nothing here.
        if (!entry.isRunning() || !Objects.equals(entry.workerNode(), nodeName)) {
            return nullCompletedFuture();
        }

        return startReplication(name, entry);
    }

    @Override
    public CompletableFuture<Void> onUpdate(String name, ReplicationEntry oldEntry, ReplicationEntry newEntry) {
        boolean wasRunning = oldEntry.isRunning();
        boolean isRunning = newEntry.isRunning();

        // A replication that moved away from this node stops here.
        if (!Objects.equals(newEntry.workerNode(), nodeName)) {
            dcrLocal.stopReplication(name);
            return nullCompletedFuture();
        }

        // Stopping ends the call, so the flush and start checks below don't run for that update.
        // Example: old running {A: REPLICATING}, new {A: REPLICATING, B: STOPPED} stops only [B].
        if (wasRunning && (!isRunning || newEntry.tableStatuses().containsValue(STOPPED))) {
            List<String> tableToStop = newEntry.tableStatuses()
                    .entrySet()
                    .stream()
                    .filter(entry -> entry.getValue() == STOPPED)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());

            dcrLocal.stopReplication(name, tableToStop);

            return nullCompletedFuture();
        }

        Instant flushPoint = newEntry.flushPoint();
        // Flushes only when a flush point is set and differs from the previous one, so unrelated
        // updates don't repeat it.
        if (flushPoint != null && !flushPoint.equals(oldEntry.flushPoint())) {
            dcrLocal.flushReplication(name, flushPoint);
        }

        // Any update that still has a REPLICATING table reaches this start, including one that
        // only moved the flush point; the last clause covers this node taking over a running
        // replication from another worker.
        if ((!wasRunning && isRunning)
                || newEntry.tableStatuses().containsValue(REPLICATING)
                // Replace worker within replication flow.
                || (wasRunning && !Objects.equals(oldEntry.workerNode(), nodeName))) {
            return startReplication(name, newEntry);
        }

        return nullCompletedFuture();
    }

    private void processReplicationException(String name, Throwable throwable) {
        // Unwrapped so a wrapped cancellation is still recognized; handleFail receives the
        // original throwable.
        Throwable e = ExceptionUtils.unwrapCause(throwable);

        // A cancellation is logged as a stop and not passed to handleFail.
        if (e instanceof CancellationException) {
            LOG.info("Replication {} was stopped.", name);
            return;
        }

        DcrErrorHandler.handleFail(store, nodeName, name, throwable);
    }
}
