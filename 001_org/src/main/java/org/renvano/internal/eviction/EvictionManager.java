/*
 * Starts and stops periodic eviction for volatile data regions. On start it schedules an
 * EvictionScannerTask, which compares each region's usage with its threshold and then submits or
 * cancels per-region eviction tasks on the plain executor. The map of running tasks is created
 * here and handed to the scanner, the only shown code that changes it. On stop the scheduler is
 * shut down before the executor.
 */
package org.renvano.internal.eviction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.apache.ignite3.internal.storage.pagememory.VolatilePageMemoryStorageEngine;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.eviction.configuration.EvictionConfiguration;
import org.renvano.internal.eviction.task.EvictionTaskFactory;
import org.jetbrains.annotations.TestOnly;

/**
 * Eviction component control DataRegions eviction (deletion of rows under low space in a region).
 */
public class EvictionManager implements IgniteComponent {
    /**
     * Maps a region name to its running eviction task. It is a plain HashMap written only from
     * scanner runs, and fixed-delay scheduling keeps those runs from overlapping.
     */
    private final Map<String, EvictionTaskWrapper> evictionTasks;

    private final ExecutorService executorService;

    private final ScheduledExecutorService scheduledExecutorService;

    private final EvictionConfiguration evictionConfiguration;

    private final VolatilePageMemoryStorageEngine storageEngine;

    private final EvictionTaskFactory evictionTaskFactory;

    /**
     * Constructor.
     */
    public EvictionManager(
            String nodeName,
            EvictionConfiguration evictionConfiguration,
            VolatilePageMemoryStorageEngine storageEngine,
            ExecutorService executorService,
            ScheduledExecutorService scheduledExecutorService,
            EvictionTaskFactory evictionTaskFactory
    ) {
        this.evictionTasks = new HashMap<>();
        this.evictionConfiguration = evictionConfiguration;
        this.storageEngine = storageEngine;

        this.executorService = executorService;
        this.scheduledExecutorService = scheduledExecutorService;
        this.evictionTaskFactory = evictionTaskFactory;
    }

    @TestOnly
    boolean isEvictionRunning() {
        // True while at least one stored wrapper is not cancelled; the scanner removes wrappers as
        // it cancels them.
        return evictionTasks.values().stream().anyMatch(x -> !x.isCancelled());
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        Runnable evictionScannerTask = new EvictionScannerTask(executorService, evictionTasks, storageEngine, evictionTaskFactory);

        // The first run starts with no delay. The check frequency is read only once here, so later
        // changes to it do not change the period of this schedule.
        scheduledExecutorService.scheduleWithFixedDelay(
                evictionScannerTask, 0, evictionConfiguration.checkFrequency().value(), TimeUnit.MILLISECONDS);

        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        // The scheduler is shut down first so no scanner run can submit new tasks to an executor
        // that is already shut down. Each shutdown waits up to one second.
        IgniteUtils.shutdownAndAwaitTermination(scheduledExecutorService, 1_000, TimeUnit.MILLISECONDS);
        IgniteUtils.shutdownAndAwaitTermination(executorService, 1_000, TimeUnit.MILLISECONDS);

        return CompletableFutures.nullCompletedFuture();
    }
}
