/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow.Publisher;
import java.util.concurrent.TimeUnit;
import org.apache.ignite3.internal.event.AbstractEventProducer;
import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.EntryEvent;
import org.apache.ignite3.internal.metastorage.WatchEvent;
import org.apache.ignite3.internal.metastorage.WatchListener;
import org.apache.ignite3.internal.metastorage.dsl.Condition;
import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.raft.Peer;
import org.apache.ignite3.internal.raft.service.RaftGroupService;
import org.apache.ignite3.internal.util.Cursor;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.apache.ignite3.internal.util.subscription.ListPublisher;
import org.jetbrains.annotations.Nullable;

/**
 * Meta storage of one node: ordered byte keys with their history, a revision per write batch, prefix scans, and prefix
 * watches notified in revision order after each write. This node is the group's leader: it is elected at start with
 * term 1, and {@link #electLeader()} elects it again with the next term.
 */
public class MetaStorageManagerImpl extends AbstractEventProducer<MetaStorageEvent, MetaStorageEventParameters>
        implements IgniteComponent {
    private static final IgniteLogger LOG = Loggers.forClass(MetaStorageManagerImpl.class);

    private final String nodeName;

    private final HybridClock clock;

    /** Every version of every key, oldest first. */
    private final TreeMap<ByteArray, List<Entry>> history = new TreeMap<>();

    private final Map<Long, HybridTimestamp> timestampByRevision = new HashMap<>();

    private final List<Watch> watches = new CopyOnWriteArrayList<>();

    private final ExecutorService watchExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "metastorage-watch");
        t.setDaemon(true);
        return t;
    });

    private CompletableFuture<Void> notifications = CompletableFuture.completedFuture(null);

    private long revision;

    private volatile long term;

    private volatile @Nullable Peer leader;

    private final MetaStorageServiceImpl service = new MetaStorageServiceImpl(new RaftGroupService() {
        @Override
        public @Nullable Peer leader() {
            return leader;
        }

        @Override
        public long term() {
            return term;
        }

        @Override
        public CompletableFuture<Void> refreshLeader() {
            // Completes at once without asking any peer, unlike the host platform's Raft client,
            // which queries the group for its current leader.
            return CompletableFuture.completedFuture(null);
        }
    });

    public MetaStorageManagerImpl(String nodeName, HybridClock clock) {
        this.nodeName = nodeName;
        this.clock = clock;
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        return electLeader();
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        IgniteUtils.shutdownAndAwaitTermination(watchExecutor, 10, TimeUnit.SECONDS);

        return CompletableFuture.completedFuture(null);
    }

    /** Elects this node leader for the next term, as a leader change does, and notifies the listeners. */
    public CompletableFuture<Void> electLeader() {
        long newTerm;
        synchronized (this) {
            newTerm = ++term;
            leader = new Peer(nodeName);
        }
        LOG.info("Meta storage leader elected [node={}, term={}]", nodeName, newTerm);

        return fireEvent(MetaStorageEvent.ON_LEADER_ELECTED, new MetaStorageEventParameters(newTerm));
    }

    /** Client of the meta storage group. */
    public CompletableFuture<MetaStorageServiceImpl> metaStorageService() {
        return CompletableFuture.completedFuture(service);
    }

    public CompletableFuture<Entry> get(ByteArray key) {
        return CompletableFuture.completedFuture(latest(key));
    }

    public CompletableFuture<Map<ByteArray, Entry>> getAll(Set<ByteArray> keys) {
        Map<ByteArray, Entry> result = new HashMap<>();
        synchronized (this) {
            keys.forEach(key -> result.put(key, latest(key)));
        }
        return CompletableFuture.completedFuture(result);
    }

    public CompletableFuture<Void> put(ByteArray key, byte[] value) {
        return invoke(entries -> true, List.of(Operations.put(key, value)), List.of()).thenApply(v -> null);
    }

    public CompletableFuture<Void> putAll(Map<ByteArray, byte[]> values) {
        List<Operation> operations = new ArrayList<>();
        values.forEach((key, value) -> operations.add(Operations.put(key, value)));
        return invoke(entries -> true, operations, List.of()).thenApply(v -> null);
    }

    public CompletableFuture<Void> remove(ByteArray key) {
        return invoke(entries -> true, List.of(Operations.remove(key)), List.of()).thenApply(v -> null);
    }

    /** Tests the condition and applies the success or the failure writes in one revision; answers the test's result. */
    public synchronized CompletableFuture<Boolean> invoke(Condition condition, List<Operation> success, List<Operation> failure) {
        boolean result = condition.test(this::latest);
        List<Operation> operations = result ? success : failure;

        List<EntryEvent> events = new ArrayList<>();
        long newRevision = revision + 1;
        for (Operation operation : operations) {
            Entry old = latest(operation.key());
            if (operation.value() == null && old.value() == null) {
                continue;
            }
            Entry entry = new Entry(operation.key().bytes(), operation.value(), newRevision, operation.value() == null);
            history.computeIfAbsent(operation.key(), k -> new ArrayList<>()).add(entry);
            events.add(new EntryEvent(old, entry));
        }

        if (!events.isEmpty()) {
            revision = newRevision;
            HybridTimestamp timestamp = clock.now();
            timestampByRevision.put(newRevision, timestamp);
            notifications = notifications.thenComposeAsync(v -> notifyWatches(events, newRevision, timestamp), watchExecutor);
        }

        return CompletableFuture.completedFuture(result);
    }

    /** Entries under the prefix at the current revision, removed ones left out. */
    public Publisher<Entry> prefix(ByteArray prefix) {
        List<Entry> entries;
        synchronized (this) {
            entries = scan(prefix, revision);
        }
        return new ListPublisher<>(entries);
    }

    /** Entries under the prefix as they were at the revision, removed ones left out. */
    public synchronized Cursor<Entry> prefixLocally(ByteArray prefix, long revUpperBound) {
        return Cursor.fromIterable(scan(prefix, revUpperBound));
    }

    public synchronized long appliedRevision() {
        return revision;
    }

    public synchronized HybridTimestamp timestampByRevision(long revision) {
        return revision == 0 ? HybridTimestamp.MIN_VALUE : timestampByRevision.get(revision);
    }

    /** Watches the keys under the prefix from the next revision on. */
    public synchronized void registerPrefixWatch(ByteArray prefix, WatchListener listener) {
        watches.add(new Watch(prefix.bytes(), listener, revision));
    }

    /** Stops every watch of the listener; revisions not yet delivered are not delivered to it. */
    public void unregisterWatch(WatchListener listener) {
        watches.removeIf(watch -> watch.listener == listener);
    }

    private synchronized Entry latest(ByteArray key) {
        List<Entry> versions = history.get(key);
        return versions == null ? new Entry(key.bytes(), null, 0, false) : versions.get(versions.size() - 1);
    }

    private List<Entry> scan(ByteArray prefix, long revUpperBound) {
        List<Entry> result = new ArrayList<>();
        for (Map.Entry<ByteArray, List<Entry>> e : history.tailMap(prefix, true).entrySet()) {
            if (!startsWith(e.getKey().bytes(), prefix.bytes())) {
                break;
            }
            Entry found = null;
            for (Entry entry : e.getValue()) {
                if (entry.revision() <= revUpperBound) {
                    found = entry;
                }
            }
            if (found != null && !found.tombstone()) {
                result.add(found);
            }
        }
        return result;
    }

    private CompletableFuture<Void> notifyWatches(List<EntryEvent> events, long rev, HybridTimestamp timestamp) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (Watch watch : watches) {
            List<EntryEvent> matching = new ArrayList<>();
            for (EntryEvent event : events) {
                if (startsWith(event.newEntry().key(), watch.prefix)) {
                    matching.add(event);
                }
            }
            if (matching.isEmpty() || rev <= watch.fromRevision || !watches.contains(watch)) {
                continue;
            }
            CompletableFuture<Void> future;
            try {
                future = watch.listener.onUpdate(new WatchEvent(matching, rev, timestamp));
            } catch (Throwable e) {
                future = CompletableFuture.failedFuture(e);
            }
            futures.add(future.exceptionally(e -> {
                watch.listener.onError(e);
                return null;
            }));
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
    }

    private static boolean startsWith(byte[] key, byte[] prefix) {
        return key.length >= prefix.length && Arrays.equals(key, 0, prefix.length, prefix, 0, prefix.length);
    }

    private static final class Watch {
        private final byte[] prefix;

        private final WatchListener listener;

        private final long fromRevision;

        private Watch(byte[] prefix, WatchListener listener, long fromRevision) {
            this.prefix = prefix;
            this.listener = listener;
            this.fromRevision = fromRevision;
        }
    }
}
