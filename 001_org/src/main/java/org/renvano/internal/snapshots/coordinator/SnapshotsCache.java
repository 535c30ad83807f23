package org.renvano.internal.snapshots.coordinator;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongMaps;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.EntryEvent;
import org.apache.ignite3.internal.metastorage.WatchEvent;
import org.apache.ignite3.internal.metastorage.WatchListener;
import org.apache.ignite3.internal.tostring.S;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.SnapshotUtils;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.jetbrains.annotations.Nullable;

/**
 * Local cache of latest snapshot IDs for tables, built from completed snapshots found in MetaStorage.
 */
public class SnapshotsCache implements Flow.Subscriber<Entry>, WatchListener {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotsCache.class);

    /**
     * Frames are replaced and never changed after publication. A reader holding a frame from get()
     * keeps a consistent map while updates install a new frame.
     */
    private final AtomicReference<CacheFrame> frame = new AtomicReference<>(new CacheFrame(Int2LongMaps.EMPTY_MAP));

    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private final CompletableFuture<Void> initCompletedFuture = new CompletableFuture<>();

    private final SnapshotManagerContext context;

    SnapshotsCache(SnapshotManagerContext context) {
        this.context = context;
    }

    /**
     * Returns the current cache frame.
     *
     * @return Current cache frame.
     */
    public CacheFrame get() {
        return frame.get();
    }

    /**
     * Initializes the cache by reading the existing data from MetaStorage and subscribing to MetaStorage updates.
     * Initial data loading is performed via a subscription, and completion future of this method will be completed
     * when all existing data has been loaded from MetaStorage.
     *
     * @return Future that completes when all existing data has been loaded from MetaStorage.
     */
    public CompletableFuture<Void> init() {
        // Only the first call registers the watch and starts the scan. Later calls return the same
        // future.
        if (!initialized.compareAndSet(false, true)) {
            return initCompletedFuture;
        }

        // The watch is registered before the prefix scan starts, so an update that lands during
        // the scan is not lost. An entry seen by both paths is applied twice, which is harmless
        // because updates keep the larger snapshot ID.
        context.metaStorageManager().registerPrefixWatch(MetaStorageKeys.createSnapshotGlobalStatePrefix(), this);

        context.metaStorageManager().prefix(MetaStorageKeys.createSnapshotGlobalStatePrefix()).subscribe(this);

        return initCompletedFuture;
    }

    // --------------------------
    // Subscriber implementation (used for loading initial data).
    // --------------------------

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        // Requests every entry up front, so the scan is consumed without backpressure.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(Entry entry) {
        // Entries reported as missing have no value to deserialize and are skipped.
        if (SnapshotUtils.isMissing(entry)) {
            return;
        }

        CreateSnapshotGlobalState state = ByteUtils.fromBytes(entry.value());

        // Only completed snapshots change the cache. Started, prepared and failed ones are
        // ignored.
        switch (state.status()) {
            case STARTED:
            case FAILED:
            case PREPARED:
                break;
            case COMPLETED: {
                // Do an update of the cache with the new data.
                updateCache(state);

                break;
            }
            default: {
                // Should never happen.
                LOG.error("Unexpected snapshot status: {}", state.status());
                break;
            }
        }
    }

    private void updateCache(CreateSnapshotGlobalState state) {
        // A state with no tables leaves the current frame untouched.
        if (state.tableIds() == null || state.tableIds().isEmpty()) {
            return;
        }

        // The initial scan and watch notifications may update at the same time. When compareAndSet
        // fails, the copy is rebuilt from the newer frame, so neither update is lost.
        for (;;) {
            // We need to create a new cache frame based on the previous one.
            CacheFrame currentFrame = frame.get();

            Int2LongOpenHashMap map = new Int2LongOpenHashMap(currentFrame.tableId2latestSnapshotId);

            for (int tableId : state.tableIds()) {
                map.compute(tableId, (key, oldValue) -> {
                    // Keeps the largest ID per table, so applying states out of order or twice
                    // gives the same result. With 7 stored, snapshot 5 leaves 7 in place and
                    // snapshot 9 replaces it.
                    if (oldValue == null || oldValue < state.snapshotId()) {
                        return state.snapshotId();
                    }

                    return oldValue;
                });
            }

            CacheFrame newFrame = new CacheFrame(map);

            // Update the cache with the new frame
            if (frame.compareAndSet(currentFrame, newFrame)) {
                LOG.debug("Snapshots cache has been updated: {}, with state {}", newFrame, state);

                return;
            }
        }
    }

    // --------------------------
    // WatchListener implementation (used for tracking MetaStorage updates).
    // --------------------------

    @Override
    public CompletableFuture<Void> onUpdate(WatchEvent event) {
        for (EntryEvent entryEvent : event.entryEvents()) {
            Entry newEntry = entryEvent.newEntry();

            // Watch events go through the same path as scanned entries.
            onNext(newEntry);
        }

        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public void onError(Throwable throwable) {
        LOG.error("Error when performing Snapshot Cache update", throwable);

        // A failed initial scan fails the init future instead of leaving its callers waiting.
        initCompletedFuture.completeExceptionally(throwable);
    }

    @Override
    public void onComplete() {
        // Completes the init future once the scan has delivered all existing entries.
        initCompletedFuture.complete(null);
    }

    /**
     * Snapshots cache frame. It contains a map of table IDs to their latest snapshot IDs.
     */
    public static class CacheFrame {
        // It contains a map of table IDs to their latest snapshot IDs.
        // Note that if table ID is not present in the map, then we can't be sure if there is a snapshot with that ID
        // in the metastorage. We must perform a metastorage scan to check that.
        private final Int2LongMap tableId2latestSnapshotId;

        /**
         * Constructor.
         *
         * @param tableId2latestSnapshotId Map of table IDs to their latest snapshot IDs.
         */
        private CacheFrame(Int2LongMap tableId2latestSnapshotId) {
            this.tableId2latestSnapshotId = tableId2latestSnapshotId;
        }

        /**
         * Returns the latest snapshot ID for the given table ID. If there is no snapshot for this table, then the method returns {@code null}.
         * Note, that it could still mean that there are snapshots for this table in the metastorage - we still must perform a scan of them
         * to make sure.
         *
         * @param tableId Table ID.
         * @return Latest snapshot ID for the given table ID, or {@code null} if there are no snapshots for this table.
         */
        public @Nullable Long getLatestSnapshotId(int tableId) {
            // A missing key yields the map's default return value, 0. Absence and a stored 0 both
            // come back as null.
            long result = tableId2latestSnapshotId.get(tableId);

            return result == 0L ? null : result;
        }

        @Override
        public String toString() {
            return S.toString(CacheFrame.class, this);
        }
    }
}
