/*
 * Pairs a region's eviction task with its executor future, so one call stops both.
 */
package org.renvano.internal.eviction;

import java.util.concurrent.Future;

import org.renvano.internal.eviction.task.EvictionTask;

/**
 * The eviction task of a region with the future of its run on the executor.
 */
class EvictionTaskWrapper {
    private final Future<?> future;

    private final EvictionTask task;

    EvictionTaskWrapper(Future<?> future, EvictionTask task) {
        this.future = future;
        this.task = task;
    }

    /** Stops the task: a running task deletes no more rows, and a task still queued never runs. */
    void cancel() {
        task.cancel();
        // Interrupting a running task also ends its pause at once, because the sleep throws.
        future.cancel(true);
    }

    boolean isCancelled() {
        return future.isCancelled();
    }
}
