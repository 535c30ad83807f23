package org.renvano.internal.dcr;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite3.table.IgniteTables;
import org.renvano.internal.dcr.event.ReplicationEvent;
import org.renvano.internal.dcr.event.ReplicationEventHandler;

/**
 * Class that starts and stops a given replication of a DCR instance on the same node as where this class is instantiated.
 */
public class LocalReplicationManager {
    /** Replications by name. */
    private final Map<String, Replication> replications = new ConcurrentHashMap<>();

    private final String nodeName;

    private final IgniteTables tables;

    /**
     * Constructor.
     *
     * @param nodeName The name of the current node.
     * @param tables The Ignite tables.
     */
    public LocalReplicationManager(String nodeName, IgniteTables tables) {
        this.nodeName = nodeName;
        this.tables = tables;
    }

    /**
     * Start a replication of remote tables. An already registered replication with the same name is reused.
     *
     * @param name The name of the replication to start.
     * @param options The replication options.
     * @param handler The replication result handler.
     * @return A future containing the replication result.
     */
    public CompletableFuture<Void> startReplication(
            String name,
            ReplicationStartOptions options,
            ReplicationEventHandler<ReplicationEvent> handler
    ) {
        // A second start under an existing name keeps the Replication built with the first call's
        // options. Only this call's options.tables() is passed on to start.
        Replication replication = replications.computeIfAbsent(name, unused -> new Replication(nodeName, name, tables, options));

        return replication.start(handler, options.tables());
    }

    /**
     * Flush a given replication up to the given flush point.
     *
     * @param name The name of the replication to flush.
     * @param flushPoint The flush point.
     */
    public void flushReplication(String name, Instant flushPoint) {
        // The flush runs inside the map's per-key compute, so it cannot interleave with a remove
        // of the same name. An unknown name is a no-op.
        replications.computeIfPresent(name, (replicationName, replication) -> {
            replication.flush(flushPoint);

            // Put back the replication to update the map.
            return replication;
        });
    }

    /**
     * Stops the replication of the given tables.
     *
     * @param name The name of the replication to stop.
     * @param tableToStop The tables to stop the replication from.
     */
    public void stopReplication(String name, List<String> tableToStop) {
        Replication replication = replications.remove(name);
        if (replication != null) {
            replication.stop(tableToStop);
        }
    }

    /**
     * Stops a given replication entirely.
     *
     * @param name The name of the replication to stop.
     */
    public void stopReplication(String name) {
        // The entry is removed before stopping. A concurrent start under the same name therefore
        // builds a fresh Replication instead of reusing the one being stopped.
        Replication replication = replications.remove(name);
        if (replication != null) {
            replication.stopAll();
        }
    }

    /**
     * Stops all in-flight replications.
     */
    public void stop() {
        // Every replication is stopped before the map is emptied.
        replications.forEach((name, replication) -> replication.stopAll());
        replications.clear();
    }

    /**
     * Retrieves the replication object associated with the given name.
     *
     * @param name The name of the replication to retrieve.
     * @return The replication associated with the given name, or null if no replication is found.
     */
    public Replication replication(String name) {
        // Read without locking, so the result may already be stopping.
        return replications.get(name);
    }
}
