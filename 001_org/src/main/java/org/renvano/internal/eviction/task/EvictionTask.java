/*
 * Runs as one long-lived loop per data region. Each round reads the region's used bytes and, at or
 * above the threshold, deletes one randomly picked row; otherwise it pauses. The volatile flag and
 * the thread's interrupt both stop it and are checked at the top of every round. Partitions are
 * listed again for each deletion, so tables that appear later are covered.
 */
package org.renvano.internal.eviction.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.MvPartitionStorage;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.internal.storage.pagememory.VolatilePageMemoryDataRegion;
import org.apache.ignite3.internal.table.TableViewInternal;

/**
 * Evicts a data region in the {@link org.renvano.internal.eviction.EvictionMode#RANDOM} mode: while the region's used
 * bytes are at or above the threshold, it deletes a row chosen at random from the partitions of the region's tables.
 * Under the threshold it checks the region again after a pause, until it is cancelled.
 */
public class EvictionTask implements Runnable {
    /** Pause between checks of a region under its threshold. */
    private static final long PAUSE_MILLIS = 100;

    private final VolatilePageMemoryDataRegion region;

    private final long thresholdBytes;

    private final HybridClock clock;

    /**
     * Volatile because cancel runs on a different thread from the loop that reads it.
     */
    private volatile boolean cancelled;

    EvictionTask(VolatilePageMemoryDataRegion region, long thresholdBytes, HybridClock clock) {
        this.region = region;
        this.thresholdBytes = thresholdBytes;
        this.clock = clock;
    }

    @Override
    public void run() {
        try {
            while (!cancelled && !Thread.currentThread().isInterrupted()) {
                // Rows are searched only at or above the threshold. A failed search also pauses,
                // so a full region with no rows does not spin. With threshold 1000 and usage 1200,
                // one row is deleted and the next round starts without pause.
                if (region.getUsedBytes() < thresholdBytes || !deleteRandomRow()) {
                    TimeUnit.MILLISECONDS.sleep(PAUSE_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            // Cancelled while pausing.
        }
    }

    /** Stops the task after the row it is deleting, if any. */
    public void cancel() {
        cancelled = true;
    }

    /** Deletes a random row of a random partition that holds rows; false when no partition of the region holds any. */
    private boolean deleteRandomRow() {
        List<MvPartitionStorage> partitions = new ArrayList<>();
        for (TableViewInternal table : region.tables()) {
            for (int p = 0; p < table.internalTable().partitions(); p++) {
                partitions.add(table.internalTable().storage().getMvPartition(p));
            }
        }
        // Shuffled so that no partition is favored when several of them hold rows.
        Collections.shuffle(partitions);

        for (MvPartitionStorage partition : partitions) {
            // Covers every timestamp, so any row with a version in the partition can be chosen.
            List<BinaryRowAndRowId> rows = partition.scanInterval(HybridTimestamp.MIN_VALUE, HybridTimestamp.MAX_VALUE);
            if (!rows.isEmpty()) {
                RowId rowId = rows.get(ThreadLocalRandom.current().nextInt(rows.size())).rowId();
                // The row's lock is held while the null version is committed at the current hybrid
                // time.
                partition.runConsistently(locker -> {
                    locker.lock(rowId);
                    partition.addWriteCommitted(rowId, null, clock.now());
                    return null;
                });
                return true;
            }
        }
        return false;
    }
}
