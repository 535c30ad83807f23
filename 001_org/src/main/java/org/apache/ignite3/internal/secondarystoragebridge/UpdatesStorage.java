package org.apache.ignite3.internal.secondarystoragebridge;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.internal.util.Cursor;
import org.jetbrains.annotations.Nullable;

/** Local storage that catches the updates from the filesystem storage, in order to store committed data in the secondary storage. */
public interface UpdatesStorage {
    /**
     * Method that is called whenever the new write is added to the filesystem storage.
     */
    void onNewWrite(UUID txId, RowId rowId, BinaryRow row);

    /**
     * Method that is called whenever transaction is aborted.
     */
    void onTransactionAborted(UUID txId);

    /**
     * Method that is called whenever transaction is committed.
     */
    void onTransactionCommitted(UUID txId, HybridTimestamp commitTimestamp);

    /**
     * Removes transaction data from the local storage up to the specified bounds.
     *
     * @param upperBoundTimestamp Upper bound timestamp.
     * @param upperBoundRowId Upper bound row id.
     */
    void dropTransactionData(HybridTimestamp upperBoundTimestamp, RowId upperBoundRowId);

    /**
     * Removes transaction data from the local storage for the specific transaction ids.
     *
     * @param ids Transaction infos.
     */
    void dropTransactionData(Collection<TransactionInfo> ids);

    /** Returns the last applied index of the storage and transaction data. */
    long lastAppliedIndex();

    /** Returns the last applied term of the storage and transaction data. */
    long lastAppliedTerm();

    /**
     * Sets the pair of {@code lastAppliedIndex} and {@code lastAppliedTerm}.
     *
     * <p>NOTE: It is necessary to call the method {@link #flush()} for the changes to take effect.</p>
     */
    void lastApplied(long lastAppliedIndex, long lastAppliedTerm);

    /**
     * Sets last applied index and term, as well as the corresponding group configuration.
     *
     * <p>NOTE: It is necessary to call the method {@link #flush()} for the changes to take effect.</p>
     */
    void updateConfiguration(long lastAppliedIndex, long lastAppliedTerm, byte[] configuration);

    /** Returns the last persisted index of the storage and transaction data. */
    long persistedIndex();

    /** Reads the last saved group configuration. Returns {@code null} if the configuration has not been saved yet. */
    byte @Nullable [] configuration();

    /**
     * Returns a cursor that iterates over committed transactions within the specified borders.
     *
     * @param lowerBoundTimestamp Lower bound timestamp. Set to {@link HybridTimestamp#MIN_VALUE} if it is necessary to
     *         iterate from the very beginning.
     * @param upperBoundTimestamp Upper bound timestamp.
     * @return Cursor over the committed transactions.
     */
    Cursor<TransactionInfo> getCommittedTransactionIds(HybridTimestamp lowerBoundTimestamp, HybridTimestamp upperBoundTimestamp);

    /**
     * Returns a cursor that iterates over all given transaction data.
     *
     * @param txId Transaction id.
     * @param rowId Starting row id.
     * @return Cursor with transaction rows.
     */
    Cursor<BinaryRowAndRowId> getTransactionData(UUID txId, @Nullable RowId rowId);

    /**
     * Flushes the pending changes of the storage.
     *
     * @return Future that completes when the flush is done.
     * @see #lastApplied
     */
    CompletableFuture<Void> flush();

    /** Sets lease start time as a timestamp (see {@link HybridTimestamp#longValue()} for details). */
    void updateLease(long leaseStartTime);

    /** Returns lease start time (see {@link HybridTimestamp#longValue()} for details). */
    long leaseStartTime();

    /** Checks whether there are transactions in progress up to the given bound. */
    boolean hasOngoingTransactions(HybridTimestamp upperBound);

    /** Checks whether there is no committed data after the given bound. */
    boolean isCommitedStorageEmpty(HybridTimestamp lowerBound);

    /** Checks whether the amount of committed data after the given bound has reached its limit. */
    boolean isCommitedStorageLimitReached(HybridTimestamp lowerBound);

    /** Returns a cursor over committed transactions from the very beginning up to the given bound. */
    default Cursor<TransactionInfo> getCommittedTransactionIds(HybridTimestamp upperBoundTimestamp) {
        // Passes MIN_VALUE as the lower bound, so iteration starts from the earliest committed
        // transaction. The upper bound is passed unchanged, and its inclusiveness is whatever the
        // two-bound method defines.
        return getCommittedTransactionIds(HybridTimestamp.MIN_VALUE, upperBoundTimestamp);
    }
}
