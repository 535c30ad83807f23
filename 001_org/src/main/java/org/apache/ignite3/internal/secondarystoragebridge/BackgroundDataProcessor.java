package org.apache.ignite3.internal.secondarystoragebridge;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.internal.storage.secondary.SecondaryStorage;
import org.apache.ignite3.internal.storage.secondary.TimestampAndRowId;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.Cursor;
import org.apache.ignite3.internal.util.IgniteSpinBusyLock;

/**
 * Handles copying committed rows to the secondary storage, as well as deleting them from
 * the local storage. To do that, provides two background tasks. One of them is the "copy"
 * task, which runs with a regular frequency and is needed to process data in a timely manner and
 * to keep the amount of keys in the local storage low. The second one is the "delete" task, which
 * runs less frequently and cleans up already persisted data from the local storage.
 *
 * <p>Trigger for the "copy" task could be called at any point via {@link #maybeTriggerCopying()} or
 * after the transaction change {@link #onTxCommitted()}.
 */
public class BackgroundDataProcessor {
    /** Class logger. */
    private static final IgniteLogger LOG = Loggers.forClass(BackgroundDataProcessor.class);

    /**
     * Threshold in millis that limits the amount of time that can pass since the last triggered copying, after which the background
     * "copy" task copies all committed data regardless of the requested upper bound.
     */
    public static final long TIMEOUT_THRESHOLD_MILLIS = 2000;

    /** Maximal size of batches that are written in the secondary storage. */
    public static final int BATCH_WRITE_SIZE = 16;

    /** Frequency of the "copy" background task. */
    private static final int COPY_SCHEDULER_FREQUENCY = 100;

    /** Time units of the {@link #COPY_SCHEDULER_FREQUENCY}. */
    private static final TimeUnit COPY_SCHEDULER_UNITS = TimeUnit.MILLISECONDS;

    /** Frequency of the "delete" background task. */
    private static final int DELETE_SCHEDULER_FREQUENCY = 5;

    /** Time units of the {@link #DELETE_SCHEDULER_FREQUENCY}. */
    private static final TimeUnit DELETE_SCHEDULER_UNITS = TimeUnit.MINUTES;

    /**
     * Thread pool that is used to execute the runnables in.
     *
     * @see #executeCopy()
     */
    private final Executor threadPool;

    /** Local storage for the updates. */
    private final UpdatesStorage updatesStorage;

    /** Secondary storage for the committed data. */
    private final SecondaryStorage secondaryStorage;

    /** Indicates whether copying is currently in progress. */
    private final AtomicBoolean inProgress = new AtomicBoolean();

    /** Last timestamp of the committed data that has been applied to the secondary storage. */
    private volatile HybridTimestamp lastAppliedTimestamp = new HybridTimestamp(1, 0);

    /** Last key of the committed data that has been applied to the secondary storage. */
    private volatile TimestampAndRowId lastAppliedRow;

    /** Highest upper bound requested for copying. */
    private final AtomicReference<HybridTimestamp> nextUpperBound = new AtomicReference<>(lastAppliedTimestamp);

    /** Last nanotime when the copying was triggered. */
    private volatile long lastNanoTime;

    /** Schedule future for the "copy" period task. */
    private final ScheduledFuture<?> scheduledFutureCopy;

    /** Schedule future for the "delete" period task. */
    private final ScheduledFuture<?> scheduledFutureRemove;

    /** Map that contains futures for all pending manual triggers of the copying. */
    private final SortedMap<HybridTimestamp, CompletableFuture<Void>> futures = new ConcurrentSkipListMap<>();

    /** Mutex object for the consistent interaction with the {@link #futures} and {@link #lastAppliedTimestamp}. */
    private final Object mux = new Object();

    /** Busy lock that guards shutdown operations. */
    private final IgniteSpinBusyLock busyLock = new IgniteSpinBusyLock();

    /** Stop guard. */
    private final AtomicBoolean stopGuard = new AtomicBoolean();

    /** Constructor. */
    public BackgroundDataProcessor(Executor threadPool, ScheduledExecutorService scheduledPool, UpdatesStorage updatesStorage,
            SecondaryStorage secondaryStorage) {
        this.threadPool = threadPool;
        this.updatesStorage = updatesStorage;
        this.secondaryStorage = secondaryStorage;

        // Timeout for the "copy" task is measured from construction until the first copy starts,
        // so committed data gets copied at the latest about 2000 ms after start even without
        // manual triggers.
        lastNanoTime = System.nanoTime();
        // Resumes from the last row the secondary storage reports as persisted, so data copied
        // before is not copied again.
        lastAppliedRow = secondaryStorage.getLastPersistedRow();
        // Local data up to the persisted row is already in the secondary storage, so it is dropped
        // before any task is scheduled.
        updatesStorage.dropTransactionData(lastAppliedRow.getTimestamp(), lastAppliedRow.getRowId());

        // First run after 100 ms, then every 100 ms; with the 2000 ms timeout, pending data is
        // force-copied after about 20 ticks at most.
        scheduledFutureCopy = scheduledPool.scheduleAtFixedRate(this::maybeTriggerCopying, COPY_SCHEDULER_FREQUENCY,
                COPY_SCHEDULER_FREQUENCY, COPY_SCHEDULER_UNITS);

        // Cleanup first runs after 5 minutes, then every 5 minutes. It is not guarded by the busy
        // lock.
        scheduledFutureRemove = scheduledPool.scheduleAtFixedRate(this::triggerCleanup, DELETE_SCHEDULER_FREQUENCY,
                DELETE_SCHEDULER_FREQUENCY, DELETE_SCHEDULER_UNITS);
    }

    /**
     * Triggers a possible copying of data whenever transactions are committed.
     */
    public void onTxCommitted() {
        maybeTriggerCopying();
    }

    /**
     * Manually triggers copying of data to the secondary storage. Returned future completes when all committed data from the main storage
     * that happened before specified timestamp is flushed to the secondary storage.
     *
     * @param upperBound Upper bound for the copying process.
     * @return Future that guarantees that every committed transaction with timestamp less or equal to the specified will be copied to the
     * secondary storage.
     */
    public CompletableFuture<?> manualTrigger(HybridTimestamp upperBound) {
        // The processor is stopped: return a cancelled future.
        if (!busyLock.enterBusy()) {
            // After stop the caller gets a cancelled future, so waiting on it throws
            // CancellationException instead of hanging.
            CompletableFuture<Object> future = new CompletableFuture<>();

            future.cancel(false);

            return future;
        }

        try {
            // Wait until there are no ongoing transactions below the bound, then raise the requested upper bound if needed.
            while (true) {
                // Retries without pausing until no transaction below the bound is in progress.
                // Then it either finds a requested bound at least as high, or raises it by CAS. A
                // failed CAS means another caller changed the value, so it is read again; the
                // requested bound therefore never decreases.
                HybridTimestamp curUpperBound = nextUpperBound.get();

                if (!updatesStorage.hasOngoingTransactions(upperBound)
                        && (curUpperBound.compareTo(upperBound) >= 0 || nextUpperBound.compareAndSet(curUpperBound, upperBound))) {
                    break;
                }
            }

            CompletableFuture<Void> future;

            synchronized (mux) {
                // Checked under mux together with the registration below. writeBatch advances
                // lastAppliedTimestamp under the same mux, so a future is either completed here or
                // registered above the applied timestamp, where a later completeFutures call
                // reaches it.
                if (upperBound.compareTo(lastAppliedTimestamp) <= 0 || updatesStorage.isCommitedStorageEmpty(lastAppliedTimestamp)) {
                    return CompletableFutures.nullCompletedFuture();
                }

                // Callers with the same bound share one future.
                future = futures.computeIfAbsent(upperBound, timestamp -> new CompletableFuture<>());
            }

            // Trigger copying so that the future can be completed.
            maybeTriggerCopying();

            return future;
        } finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * Stops all background jobs. Any further calls to the "manual trigger" will result in immediately cancelled futures.
     */
    public void stop() {
        // Only the first call stops the processor; repeated calls return at once.
        if (!stopGuard.compareAndSet(false, true)) {
            return;
        }

        // Wait for in-flight operations and reject new ones.
        busyLock.block();

        // cancel(false) does not interrupt a running task. Runs that start later find the busy
        // lock blocked and return.
        scheduledFutureCopy.cancel(false);
        scheduledFutureRemove.cancel(false);

        // Safe to iterate only after block(): manualTrigger can no longer register new futures.
        for (CompletableFuture<Void> future : futures.values()) {
            future.cancel(false);
        }
    }

    /**
     * Checks conditions for the current safe time and max transactions count increment thresholds. If all conditions are met, copying is
     * triggered.
     */
    private void maybeTriggerCopying() {
        // The processor is stopped: do not start copying.
        if (!busyLock.enterBusy()) {
            return;
        }

        try {
            // Let's check if there are any committed data that is suitable for the copying.
            if (updatesStorage.isCommitedStorageEmpty(lastAppliedTimestamp)) {
                // Nothing committed after the applied timestamp, so there is nothing to copy.
                return;
            }

            // On too many pending commits or an elapsed timeout the bound becomes MAX_VALUE, so
            // the check below always passes. Otherwise copying starts only for an explicitly
            // requested bound.
            HybridTimestamp nextUpperBound = txCountOverflow() || timeoutPassed()
                    ? HybridTimestamp.MAX_VALUE
                    : this.nextUpperBound.get();

            // No requested bound is above what is already applied.
            if (nextUpperBound.compareTo(lastAppliedTimestamp) <= 0) {
                return;
            }

            // At most one copy task runs at a time. The timeout clock restarts only when a copy
            // actually starts.
            if (inProgress.compareAndSet(false, true)) {
                lastNanoTime = System.nanoTime();

                threadPool.execute(this::executeCopy);
            }
        } finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * Removes data of all committed transactions from the local storage up to the last row persisted in the secondary storage.
     */
    private void triggerCleanup() {
        // Drops only what the secondary storage reports as persisted, never rows still waiting to
        // be copied.
        TimestampAndRowId checkpoint = secondaryStorage.getLastPersistedRow();

        updatesStorage.dropTransactionData(checkpoint.getTimestamp(), checkpoint.getRowId());
    }

    /**
     * Checks whether the max transactions limit threshold is passed.
     */
    private boolean txCountOverflow() {
        return updatesStorage.isCommitedStorageLimitReached(lastAppliedTimestamp);
    }

    /**
     * Checks whether the time limit threshold was passed.
     */
    private boolean timeoutPassed() {
        // Uses the monotonic nano clock: a difference of 2_000_000_000 ns is 2000 ms, which
        // reaches the threshold.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastNanoTime) >= TIMEOUT_THRESHOLD_MILLIS;
    }

    /**
     * Copies data from the local storage to the secondary storage for all committed transactions starting from the last applied row.
     */
    private void executeCopy() {
        // Check if we can start the processing at all.
        if (!busyLock.enterBusy()) {
            return;
        }

        try {
            // Cursor starts at the commit timestamp of the last copied row, so that transaction is
            // read again and resumed by row id.
            HybridTimestamp lastProcessedTimestamp = lastAppliedRow.getTimestamp();

            try (Cursor<TransactionInfo> committedTxIds = updatesStorage.getCommittedTransactionIds(lastProcessedTimestamp,
                            HybridTimestamp.MAX_VALUE)) {
                for (TransactionInfo committedTxInfo : committedTxIds) {
                    // Set starters for the cursor.
                    RowId latestRowId = lastAppliedRow.getRowId();

                    HybridTimestamp commitTs = committedTxInfo.commitTimestamp;

                    // Only a transaction with the same commit timestamp as the resume point
                    // continues after the last copied row. Later transactions are read from their
                    // first row (null).
                    RowId starterRowId = commitTs.equals(lastProcessedTimestamp) ? latestRowId : null;

                    try (Cursor<BinaryRowAndRowId> txRows = updatesStorage.getTransactionData(committedTxInfo.txId, starterRowId)) {
                        List<BinaryRowAndRowId> txRowsSet = new ArrayList<>();

                        int currentBatchSize = 0;

                        while (txRows.hasNext()) {
                            BinaryRowAndRowId row = txRows.next();

                            txRowsSet.add(row);

                            latestRowId = row.rowId();

                            // The last flag is decided from hasNext(), so a transaction with
                            // exactly 16 or 32 rows ends with a full batch marked as last, and the
                            // remainder branch is skipped. With 20 rows, 16 are written as not
                            // last and 4 as last.
                            if (++currentBatchSize == BATCH_WRITE_SIZE) {
                                writeBatch(commitTs, txRowsSet, !txRows.hasNext());

                                currentBatchSize = 0;

                                txRowsSet.clear();
                            }
                        }

                        // Write the remaining rows as the final batch of the transaction.
                        if (!txRowsSet.isEmpty()) {
                            writeBatch(commitTs, txRowsSet, true);
                        }
                    }

                    // Remember the last copied row.
                    lastAppliedRow = new TimestampAndRowId(commitTs, latestRowId);
                }
            } catch (Exception e) {
                // lastAppliedRow advances only after a whole transaction, so on the next run the
                // failed transaction is copied again from its resume point.
                LOG.error("Error occurred while copying transaction data into secondary storage", e);
            } finally {
                // Despite the potential exception, we have to mark that we're not working anymore.
                inProgress.set(false);
            }
        } finally {
            // Removes the entry into the Busy Lock.
            busyLock.leaveBusy();
        }

        // Check whether more data is ready for copying.
        maybeTriggerCopying();
    }

    /**
     * Writes batch to the secondary storage.
     *
     * @param commitTs Timestamp of the commit.
     * @param txRowsSet Set of rows for the specific transaction.
     * @param commit {@code true}, if it's the last batch processed in scope of the transaction's commit. {@link CompletableFuture}s will be
     *         completed only if this flag is set.
     */
    private void writeBatch(HybridTimestamp commitTs, List<BinaryRowAndRowId> txRowsSet, boolean commit) {
        // Rows are written before lastAppliedTimestamp advances. Futures therefore complete only
        // after their data is in the secondary storage.
        secondaryStorage.writeBatch(txRowsSet, commitTs);

        // Intermediate batches of a transaction neither advance the applied timestamp nor complete
        // futures.
        if (!commit) {
            return;
        }

        HybridTimestamp completeTs;

        synchronized (mux) {
            // If nothing is committed after this transaction, the applied timestamp jumps to the
            // highest requested bound. For example, with a last commit at 50 and a requested bound
            // of 80, it becomes 80 and the future for 80 completes.
            completeTs = updatesStorage.isCommitedStorageEmpty(commitTs) ? HybridTimestamp.max(nextUpperBound.get(), commitTs) : commitTs;

            lastAppliedTimestamp = completeTs;
        }

        // Called outside mux. Futures for bounds up to completeTs are already excluded from new
        // registration by the check in manualTrigger.
        completeFutures(completeTs);
    }

    /**
     * Completes futures with the timestamps that are less or equal to the completeTs.
     *
     * @param completeTs Timestamp that will complete some of the futures.
     */
    private void completeFutures(HybridTimestamp completeTs) {
        // Creates non-inclusive upper bound.
        HybridTimestamp nextTs = HybridTimestamp.hybridTimestamp(completeTs.longValue() + 1);

        // Adding 1 to the long value makes the exclusive headMap cover every key up to and
        // including completeTs: completeTs 100 gives headMap(101).
        SortedMap<HybridTimestamp, CompletableFuture<Void>> futuresToComplete = futures.headMap(nextTs);

        for (CompletableFuture<Void> future : futuresToComplete.values()) {
            future.complete(null);
        }

        // headMap is a view, so clearing it removes the completed futures from the map itself.
        futuresToComplete.clear();
    }
}
