/*
 * Keeps a table-id set per registered snapshot operation and, on each metastorage watch event for
 * a pending-assignments key, fails the local state listener of every operation whose set contains
 * the table parsed from the key. Registration first records the operation's tables and then scans
 * the local metastorage for pending-assignment entries, throwing if any of those tables is already
 * rebalancing. Recording before scanning means a rebalance key written after the scan still
 * reaches this watch for the operation. The listener map is shared with the caller, and
 * removeOperation must be called to stop matching an operation.
 */
package org.renvano.internal.snapshots.coordinator;

import static org.apache.ignite3.internal.distributionzones.rebalance.RebalanceUtil.PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES;
import static org.apache.ignite3.internal.distributionzones.rebalance.RebalanceUtil.extractTablePartitionId;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.ignite3.internal.distributionzones.rebalance.RebalanceUtil;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.EntryEvent;
import org.apache.ignite3.internal.metastorage.WatchEvent;
import org.apache.ignite3.internal.metastorage.WatchListener;
import org.renvano.internal.snapshots.SnapshotException;
import org.renvano.internal.snapshots.SnapshotManagerContext;

/**
 * Snapshot rebalance watch listener for global coordinator, that immediately fails local state listeners for snapshots whose tables
 * are subject to rebalance.
 *
 * <p>When an operation is registered, its tables are checked to have no active rebalance, so failing local snapshot state listeners
 * for tables that become subject to rebalance afterwards prevents the snapshot from succeeding.
 */
public class SnapshotRebalanceWatch implements WatchListener {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotRebalanceWatch.class);

    private final SnapshotManagerContext context;

    /**
     * Operation id to the table ids it covers; it is written by registration and removal and read
     * by watch callbacks, hence the concurrent map.
     */
    private final ConcurrentMap<UUID, Set<Integer>> tableIdsByOperationId = new ConcurrentHashMap<>();

    /**
     * Supplied by the caller and only read here, to find the listener to fail for a matching
     * operation id.
     */
    private final ConcurrentMap<UUID, LocalSnapshotStateListener> ongoingSnapshots;

    SnapshotRebalanceWatch(
            SnapshotManagerContext context,
            ConcurrentMap<UUID, LocalSnapshotStateListener> ongoingSnapshots
    ) {
        this.context = context;
        this.ongoingSnapshots = ongoingSnapshots;
    }

    @Override
    public CompletableFuture<Void> onUpdate(WatchEvent event) {
        // Skips the whole batch once the node is stopping, so no listener is failed during
        // shutdown; leaveBusy in the finally balances a successful enterBusy.
        if (!context.busyLock().enterBusy()) {
            LOG.debug("Skipping Global Snapshot state update because the node is stopping");
            return nullCompletedFuture();
        }

        try {
            for (EntryEvent entryEvent : event.entryEvents()) {
                Entry entry = entryEvent.newEntry();

                if (entry.value() != null) { // removed entries need no processing
                    processNewStateEntry(entry.key());
                }
            }

            return nullCompletedFuture();
        } finally {
            context.busyLock().leaveBusy();
        }
    }

    private void processNewStateEntry(byte[] key) {
        // Only the table part of the parsed partition id is used, so every partition of one table
        // maps to the same table id.
        int tableId = RebalanceUtil.extractTablePartitionId(key, PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES).tableId();

        // Scans all registered operations, so one table change can fail several snapshots at once
        // when their table sets overlap.
        tableIdsByOperationId
                .entrySet().stream()
                .filter(entry -> entry.getValue().contains(tableId))
                .map(it -> ongoingSnapshots.get(it.getKey()))
                .forEach(listener -> listener.onSnapshotFailed(
                        context.nodeName(),
                        "Table rebalance detected, tableId=" + tableId
                ));
    }

    void removeOperation(UUID operationId) {
        tableIdsByOperationId.remove(operationId);
    }

    void addOperationIdByTableIds(UUID operationId, Set<Integer> tableIds) {
        // The put comes before the scan so there is no gap: a pending-assignment entry written
        // after the scan is caught by onUpdate instead. When the scan throws, the mapping stays in
        // place until removeOperation is called.
        tableIdsByOperationId.put(operationId, tableIds);
        validateNoActiveRebalance(tableIds);
    }

    private void validateNoActiveRebalance(Set<Integer> tableIds) {
        ByteArray prefix = new ByteArray(PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES);

        // Long.MAX_VALUE as the revision bound reads the latest locally known entries under the
        // prefix.
        try (var entries = context.metaStorageManager().prefixLocally(prefix, Long.MAX_VALUE)) {
            while (entries.hasNext()) {
                Entry entry = entries.next();

                // Tombstoned keys mark finished rebalances, so they must not block the snapshot.
                if (entry.tombstone()) {
                    continue;
                }

                int tableId = extractTablePartitionId(entry.key(), PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES).tableId();
                if (tableIds.contains(tableId)) {
                    throw new SnapshotException("Table rebalance detected, tableId=" + tableId);
                }
            }
        }
    }
}
