/*
 * Recovers Snapshot Coordinator state after failover by replaying stored Meta Storage entries. A
 * subclass receives those entries through onNext, while this class asks for every entry when
 * subscribing, logs stream errors and ignores completion. replayEvents reads every entry under a
 * key prefix at the locally applied revision. It wraps each entry as a watch event with no old
 * entry and passes it to a LocalSnapshotStateListener, one entry at a time on the context thread
 * pool and inside the context busy lock.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.EntryEvent;
import org.apache.ignite3.internal.metastorage.WatchEvent;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.Cursor;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.snapshots.SnapshotManager;
import org.renvano.internal.snapshots.SnapshotManagerContext;

/**
 * Snapshot Coordinator recovery logic.
 */
abstract class RecoverySubscriber implements Flow.Subscriber<Entry> {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotManager.class);

    protected final SnapshotManagerContext context;

    RecoverySubscriber(SnapshotManagerContext context) {
        this.context = context;
    }

    /**
     * Demand is unbounded, so the publisher can push every matching entry without any further
     * request.
     */
    @Override
    public final void onSubscribe(Flow.Subscription subscription) {
        // Retrieve all entries that correspond to the required prefix.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public final void onError(Throwable throwable) {
        // Errors are only logged; nothing is retried here.
        LOG.error("Error when performing Snapshot Coordinator failover.", throwable);
    }

    @Override
    public final void onComplete() {
        // No-op.
    }

    final CompletableFuture<Void> replayEvents(LocalSnapshotStateListener localStateListener, ByteArray prefix) {
        return IgniteUtils.inBusyLockAsync(context.busyLock(), () -> {
            // The revision is read once, so the cursor and every surrogate event refer to the same
            // revision and timestamp.
            long currentLocalRevision = context.metaStorageManager().appliedRevision();

            HybridTimestamp revisionTimestamp = context.metaStorageManager().timestampByRevision(currentLocalRevision);

            // Starting with a future that is completed.
            CompletableFuture<Void> recoveryFuture = CompletableFutures.nullCompletedFuture();

            try (Cursor<Entry> cursor = context.metaStorageManager().prefixLocally(prefix, currentLocalRevision)) {
                for (Entry entry : cursor) {
                    // Each step is composed onto the previous future, so onUpdate calls run in
                    // cursor order and each starts only after the prior one completes. A failure
                    // skips all later entries and fails the returned future. The cursor closes
                    // when the loop ends, but each lambda has already captured its entry.
                    recoveryFuture = recoveryFuture.thenComposeAsync(v ->
                            IgniteUtils.inBusyLockAsync(context.busyLock(), () -> {
                                // Creating a surrogate event for the already existing Meta Storage entry
                                // in order to restore the local state.
                                EntryEvent surrogateEntryEvent = new EntryEvent(/* old entry */ null, entry);

                                WatchEvent surrogateEvent =
                                        new WatchEvent(List.of(surrogateEntryEvent), currentLocalRevision, revisionTimestamp);

                                return localStateListener.onUpdate(surrogateEvent);
                            }),
                    context.threadPool());
                }
            }

            return recoveryFuture;
        });
    }
}
