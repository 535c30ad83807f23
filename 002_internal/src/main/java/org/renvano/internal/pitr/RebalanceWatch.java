/*
 * Fails ongoing recovery operations whose temporary tables get rebalanced. addOperation records an
 * operation's table ids and then scans locally stored pending assignment entries, throwing
 * PitrException on the first match. onUpdate then handles watch events whose new entries have
 * values. It extracts the table id from each key and calls onFail on the local state watch of
 * every recorded operation that includes that table. removeOperation drops an operation's ids.
 */
package org.renvano.internal.pitr;

import static org.apache.ignite3.internal.distributionzones.rebalance.RebalanceUtil.PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES;
import static org.apache.ignite3.internal.distributionzones.rebalance.RebalanceUtil.extractTablePartitionId;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.EntryEvent;
import org.apache.ignite3.internal.metastorage.WatchEvent;
import org.apache.ignite3.internal.metastorage.WatchListener;
import org.apache.ignite3.internal.util.Cursor;
import org.renvano.internal.pitr.exception.PitrException;
import org.renvano.internal.pitr.metastorage.PitrLocalStateWatch;

class RebalanceWatch implements WatchListener {
    private static final IgniteLogger LOG = Loggers.forClass(RebalanceWatch.class);

    private final PitrManagerContext context;


    /**
     * Operation id to local state watch, shared by reference with the caller and used only to find
     * whom to fail.
     */
    private final Map<UUID, PitrLocalStateWatch> ongoingOperations;

    /**
     * Operation id to the temporary table ids that must not be rebalanced while the operation
     * runs.
     */
    private final Map<UUID, Set<Integer>> ongoingOperationsTableIds = new ConcurrentHashMap<>();

    RebalanceWatch(PitrManagerContext context, Map<UUID, PitrLocalStateWatch> ongoingOperations) {
        this.context = context;
        this.ongoingOperations = ongoingOperations;
    }

    @Override
    public CompletableFuture<Void> onUpdate(WatchEvent event) {
        // Events are ignored while the node is stopping. Otherwise the busy lock is released in
        // finally.
        if (!context.busyLock().enterBusy()) {
            LOG.debug("Skipping Global PITR state update because the node is stopping");
            return nullCompletedFuture();
        }

        try {
            for (EntryEvent entryEvent : event.entryEvents()) {
                Entry entry = entryEvent.newEntry();

                // A null value marks a removed entry. Only added or updated pending assignments
                // count as a rebalance.
                if (entry.value() != null) {
                    processNewStateEntry(entry.key());
                }
            }

            return nullCompletedFuture();
        } finally {
            context.busyLock().leaveBusy();
        }
    }

    private void processNewStateEntry(byte[] key) {
        // The key is parsed with the pending assignments queue prefix, so events are expected to
        // come from keys under that prefix.
        int tableId = extractTablePartitionId(key, PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES).tableId();
        // A table can belong to several operations, and each one containing it is failed.
        ongoingOperationsTableIds.entrySet().stream()
                .filter(e -> e.getValue().contains(tableId))
                .map(e -> ongoingOperations.get(e.getKey()))
                .forEach(localStateWatch -> localStateWatch.onFail(
                        context.nodeName(),
                        "Table rebalance detected, tableId=" + tableId
                ));
    }

    void removeOperation(UUID operationId) {
        ongoingOperationsTableIds.remove(operationId);
    }

    /**
     * The ids are stored before the check, so rebalances that show up during or after the scan are
     * caught by onUpdate.
     */
    void addOperation(UUID operationId, Set<Integer> tableIds) {
        ongoingOperationsTableIds.put(operationId, tableIds);
        validateNoActiveRebalance(tableIds);
    }

    private void validateNoActiveRebalance(Set<Integer> tableIds) {
        ByteArray prefix = new ByteArray(PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES);

        // Long.MAX_VALUE reads the latest locally known revision. Tombstones are skipped, and the
        // cursor is closed even when a match throws.
        try (Cursor<Entry> entries = context.metaStorageManager().prefixLocally(prefix, Long.MAX_VALUE)) {
            for (Entry entry : entries) {
                if (entry.tombstone()) {
                    continue;
                }

                int tableId = extractTablePartitionId(entry.key(), PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES).tableId();

                if (tableIds.contains(tableId)) {
                    throw new PitrException("Table rebalance detected, tableId=" + tableId);
                }
            }
        }
    }
}
