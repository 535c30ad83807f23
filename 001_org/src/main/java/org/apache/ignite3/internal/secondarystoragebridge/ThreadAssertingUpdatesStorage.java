/*
 * Wraps another UpdatesStorage and forwards each call to it unchanged, after checking the current
 * thread through ThreadAssertions. Methods that change state (writes, commit and abort notices,
 * data drops, applied index and configuration updates, flush and lease updates) check write
 * permission first. The two cursor-returning reads check read permission and hand back the
 * delegate's cursor wrapped in a ThreadAssertingCursor. The remaining getters and the
 * committed-storage and ongoing-transaction queries delegate with no thread check at all.
 */
package org.apache.ignite3.internal.secondarystoragebridge;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.internal.util.Cursor;
import org.apache.ignite3.internal.worker.ThreadAssertingCursor;
import org.apache.ignite3.internal.worker.ThreadAssertions;
import org.jetbrains.annotations.Nullable;

/**
 * Wrapper that asserts that the current thread is allowed to perform the writes and reads it executes.
 */
public class ThreadAssertingUpdatesStorage implements UpdatesStorage {
    /**
     * Delegate that does the actual storing and reading; the wrapper holds no state of its own
     * beyond this reference.
     */
    private final UpdatesStorage storage;

    /**
     * Package-private, so instances are created only from this package; the given storage is
     * stored as is, with no null check.
     */
    ThreadAssertingUpdatesStorage(UpdatesStorage storage) {
        this.storage = storage;
    }

    /** {@inheritDoc} */
    @Override
    public void onNewWrite(UUID txId, RowId rowId, BinaryRow row) {
        // The assertion runs before delegation, so a thread that fails the check is stopped before
        // the delegate sees the write.
        ThreadAssertions.assertThreadAllowsToWrite();

        storage.onNewWrite(txId, rowId, row);
    }

    /** {@inheritDoc} */
    @Override
    public void onTransactionAborted(UUID txId) {
        ThreadAssertions.assertThreadAllowsToWrite();

        storage.onTransactionAborted(txId);
    }

    /** {@inheritDoc} */
    @Override
    public void onTransactionCommitted(UUID txId, HybridTimestamp commitTimestamp) {
        ThreadAssertions.assertThreadAllowsToWrite();

        storage.onTransactionCommitted(txId, commitTimestamp);
    }

    /** {@inheritDoc} */
    @Override
    public void dropTransactionData(HybridTimestamp upperBoundTimestamp, RowId upperBoundRowId) {
        ThreadAssertions.assertThreadAllowsToWrite();

        storage.dropTransactionData(upperBoundTimestamp, upperBoundRowId);
    }

    /** {@inheritDoc} */
    @Override
    public void dropTransactionData(Collection<TransactionInfo> ids) {
        ThreadAssertions.assertThreadAllowsToWrite();

        storage.dropTransactionData(ids);
    }

    /** {@inheritDoc} */
    @Override
    public long lastAppliedIndex() {
        // Plain getters such as this one skip the thread assertion and return the delegate's value
        // directly.
        return storage.lastAppliedIndex();
    }

    /** {@inheritDoc} */
    @Override
    public long lastAppliedTerm() {
        return storage.lastAppliedTerm();
    }

    /** {@inheritDoc} */
    @Override
    public void lastApplied(long lastAppliedIndex, long lastAppliedTerm) {
        // Treated as a write even though the interface says the change takes effect only after
        // flush, which also checks write permission.
        ThreadAssertions.assertThreadAllowsToWrite();

        storage.lastApplied(lastAppliedIndex, lastAppliedTerm);
    }

    /** {@inheritDoc} */
    @Override
    public void updateConfiguration(long lastAppliedIndex, long lastAppliedTerm, byte[] configuration) {
        ThreadAssertions.assertThreadAllowsToWrite();

        storage.updateConfiguration(lastAppliedIndex, lastAppliedTerm, configuration);
    }

    /** {@inheritDoc} */
    @Override
    public long persistedIndex() {
        return storage.persistedIndex();
    }

    /** {@inheritDoc} */
    @Override
    public byte @Nullable [] configuration() {
        // Returns whatever array the delegate returns, which may be null if no configuration was
        // saved.
        return storage.configuration();
    }

    /** {@inheritDoc} */
    @Override
    public Cursor<TransactionInfo> getCommittedTransactionIds(HybridTimestamp lowerBound, HybridTimestamp upperBound) {
        ThreadAssertions.assertThreadAllowsToRead();

        // The read check covers only opening the cursor; the result is wrapped in
        // ThreadAssertingCursor, so later iteration goes through that wrapper rather than straight
        // to the delegate's cursor.
        return new ThreadAssertingCursor<>(storage.getCommittedTransactionIds(lowerBound, upperBound));
    }

    /** {@inheritDoc} */
    @Override
    public Cursor<BinaryRowAndRowId> getTransactionData(UUID txId, @Nullable RowId rowId) {
        ThreadAssertions.assertThreadAllowsToRead();

        return new ThreadAssertingCursor<>(storage.getTransactionData(txId, rowId));
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Void> flush() {
        // Flushing counts as a write, so it needs the same thread permission as the setters whose
        // changes it makes take effect.
        ThreadAssertions.assertThreadAllowsToWrite();

        return storage.flush();
    }

    /** {@inheritDoc} */
    @Override
    public void updateLease(long leaseStartTime) {
        ThreadAssertions.assertThreadAllowsToWrite();

        storage.updateLease(leaseStartTime);
    }

    /** {@inheritDoc} */
    @Override
    public long leaseStartTime() {
        return storage.leaseStartTime();
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasOngoingTransactions(HybridTimestamp upperBound) {
        // This and the two committed-storage queries below forward with no thread check, so any
        // thread can call them.
        return storage.hasOngoingTransactions(upperBound);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommitedStorageEmpty(HybridTimestamp lowerBound) {
        return storage.isCommitedStorageEmpty(lowerBound);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCommitedStorageLimitReached(HybridTimestamp lowerBound) {
        return storage.isCommitedStorageLimitReached(lowerBound);
    }
}
