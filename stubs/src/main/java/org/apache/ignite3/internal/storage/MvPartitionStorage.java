/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.storage.tombstones.Tombstone;
import org.apache.ignite3.internal.util.Cursor;
import org.jetbrains.annotations.Nullable;

/** Multi-version storage of a partition: each row id has its committed versions, a null row for a removal. */
public class MvPartitionStorage {
    /** Versions of each row, oldest first, in row id order. */
    private final ConcurrentSkipListMap<RowId, List<Version>> rows = new ConcurrentSkipListMap<>();

    /** Writes done together: no other write of the storage runs at the same time. */
    @FunctionalInterface
    public interface WriteClosure<V> {
        V execute(Locker locker);
    }

    /** Locks rows for the closure. */
    @FunctionalInterface
    public interface Locker {
        void lock(RowId rowId);
    }

    /** Runs the closure with the storage locked against other writes. */
    public synchronized <V> V runConsistently(WriteClosure<V> closure) {
        // The locker ignores its row id in this stub, while Ignite's storages lock that row until
        // the closure ends; here the method's monitor holds off other writes instead.
        return closure.execute(rowId -> { });
    }

    /** Adds a version of the row committed at the timestamp; a null row removes it. */
    public synchronized void addWriteCommitted(RowId rowId, @Nullable BinaryRow row, HybridTimestamp commitTimestamp) {
        rows.computeIfAbsent(rowId, id -> new ArrayList<>()).add(new Version(row, commitTimestamp));
    }

    /** Rows whose newest version at {@code to} is a row committed after {@code from}, in row id order. */
    public synchronized List<BinaryRowAndRowId> scanInterval(HybridTimestamp from, HybridTimestamp to) {
        List<BinaryRowAndRowId> result = new ArrayList<>();
        for (Map.Entry<RowId, List<Version>> e : rows.entrySet()) {
            Version version = newestAt(e.getValue(), to);
            if (version != null && version.row != null && version.timestamp.compareTo(from) > 0) {
                result.add(new BinaryRowAndRowId(version.row, e.getKey()));
            }
        }
        return result;
    }

    /** Removals committed after {@code from} that are the newest version of their row at {@code to}, in row id order. */
    public synchronized Cursor<Tombstone> scanTombstones(HybridTimestamp from, HybridTimestamp to) {
        List<Tombstone> result = new ArrayList<>();
        for (Map.Entry<RowId, List<Version>> e : rows.entrySet()) {
            Version version = newestAt(e.getValue(), to);
            if (version != null && version.row == null && version.timestamp.compareTo(from) > 0) {
                result.add(new Tombstone(e.getKey(), version.timestamp));
            }
        }
        return Cursor.fromIterable(result);
    }

    private static @Nullable Version newestAt(List<Version> versions, HybridTimestamp timestamp) {
        Version found = null;
        for (Version version : versions) {
            if (version.timestamp.compareTo(timestamp) <= 0 && (found == null || version.timestamp.compareTo(found.timestamp) >= 0)) {
                found = version;
            }
        }
        return found;
    }

    private static final class Version {
        private final @Nullable BinaryRow row;

        private final HybridTimestamp timestamp;

        private Version(@Nullable BinaryRow row, HybridTimestamp timestamp) {
            this.row = row;
            this.timestamp = timestamp;
        }
    }
}
