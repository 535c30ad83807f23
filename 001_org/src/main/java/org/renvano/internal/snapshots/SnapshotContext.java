/*
 * Holds one snapshot operation running on this node: its global state, its directory, the node
 * busy lock, a cancellation marker and a completion future. The marker is set at most once by
 * compare-and-set. The first of cancel() or cancelByCoordinator() therefore decides whether the
 * cancellation counts as remote. The inBusyLock methods refuse to run the action once any
 * cancellation is recorded or the node is stopping.
 */
package org.renvano.internal.snapshots;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.ignite3.internal.lang.NodeStoppingException;
import org.apache.ignite3.internal.lang.RunnableX;
import org.apache.ignite3.internal.util.IgniteSpinBusyLock;
import org.renvano.internal.snapshots.communication.metastorage.GlobalSnapshotState;
import org.jetbrains.annotations.Nullable;

/**
 * Class containing the state of a snapshot operation running on the local node.
 */
class SnapshotContext<SnapshotStateT extends GlobalSnapshotState> {
    /**
     * Used for compare-and-set on cancellationState. A failed lookup at class load becomes an
     * ExceptionInInitializerError.
     */
    private static final VarHandle CANCELLATION_STATE;

    private enum CancellationState {
        CANCELED,
        CANCELED_REMOTELY
    }

    static {
        try {
            CANCELLATION_STATE = MethodHandles.lookup().findVarHandle(SnapshotContext.class, "cancellationState", CancellationState.class);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final SnapshotStateT snapshotState;

    private final SnapshotsFileSystem.SnapshotPath snapshotDir;

    private final IgniteSpinBusyLock busyLock;

    /**
     * Null while the operation runs. Once set it never changes, because both setters only replace
     * null.
     */
    @Nullable
    private volatile CancellationState cancellationState;

    /**
     * Completed with null by complete(); per CompletableFuture, later calls have no effect.
     */
    private final CompletableFuture<Void> completionFuture = new CompletableFuture<>();

    SnapshotContext(SnapshotStateT snapshotState, SnapshotsFileSystem.SnapshotPath snapshotDir, IgniteSpinBusyLock busyLock) {
        this.snapshotState = snapshotState;
        this.snapshotDir = snapshotDir;
        this.busyLock = busyLock;
    }

    long operationId() {
        return snapshotState().operationId();
    }

    SnapshotStateT snapshotState() {
        return snapshotState;
    }

    SnapshotsFileSystem.SnapshotPath snapshotDir() {
        return snapshotDir;
    }

    /**
     * Leaves CANCELED_REMOTELY in place if the coordinator cancelled first.
     */
    void cancel() {
        CANCELLATION_STATE.compareAndSet(this, null, CancellationState.CANCELED);
    }

    void cancelByCoordinator() {
        CANCELLATION_STATE.compareAndSet(this, null, CancellationState.CANCELED_REMOTELY);
    }

    /**
     * Stays false if cancel() ran first, even if the coordinator cancels later.
     */
    boolean isCancelledByCoordinator() {
        return cancellationState == CancellationState.CANCELED_REMOTELY;
    }

    void complete() {
        completionFuture.complete(null);
    }

    CompletableFuture<Void> completionFuture() {
        return completionFuture;
    }

    private boolean isCancelled() {
        return cancellationState != null;
    }

    <T> T inBusyLock(Callable<T> action) {
        // A cancellation is thrown unwrapped, while a stopping node and any exception from the
        // action are wrapped in CompletionException. Once entered, the busy lock is always
        // released.
        if (isCancelled()) {
            throw new SnapshotCancelledException();
        }

        if (!busyLock.enterBusy()) {
            throw new CompletionException(new NodeStoppingException());
        }

        try {
            return action.call();
        } catch (Exception e) {
            throw new CompletionException(e);
        } finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * Same checks as the Callable form, but it catches Throwable, so Errors from the action are
     * wrapped too.
     */
    void inBusyLock(RunnableX action) {
        if (isCancelled()) {
            throw new SnapshotCancelledException();
        }

        if (!busyLock.enterBusy()) {
            throw new CompletionException(new NodeStoppingException());
        }

        try {
            action.run();
        } catch (Throwable e) {
            throw new CompletionException(e);
        } finally {
            busyLock.leaveBusy();
        }
    }

    <T> CompletableFuture<T> inBusyLockAsync(Callable<CompletableFuture<T>> action) {
        // Reports cancellation, a stopping node and a throwing action as failed futures instead of
        // throwing. The busy lock is held only while action.call() builds the future, not until
        // that future completes.
        if (isCancelled()) {
            return CompletableFuture.failedFuture(new SnapshotCancelledException());
        }

        if (!busyLock.enterBusy()) {
            return CompletableFuture.failedFuture(new NodeStoppingException());
        }

        try {
            return action.call();
        } catch (Throwable e) {
            return CompletableFuture.failedFuture(e);
        } finally {
            busyLock.leaveBusy();
        }
    }
}
