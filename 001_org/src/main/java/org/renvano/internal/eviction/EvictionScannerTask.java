/*
 * Makes one pass over every volatile data region and decides, region by region, whether an
 * eviction task should run. A region at or above its threshold gets a task from the factory,
 * submitted to the executor and recorded in the shared map. A region below its threshold, or with
 * eviction disabled, has any recorded task cancelled and removed. The map is the state shared with
 * EvictionManager, and it keeps each region to at most one task.
 */
package org.renvano.internal.eviction;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.pagememory.configuration.schema.VolatilePageMemoryProfileView;
import org.apache.ignite3.internal.storage.pagememory.VolatilePageMemoryDataRegion;
import org.apache.ignite3.internal.storage.pagememory.VolatilePageMemoryStorageEngine;
import org.apache.ignite3.internal.util.StringUtils;
import org.renvano.internal.eviction.task.EvictionTask;
import org.renvano.internal.eviction.task.EvictionTaskFactory;

/**
 * Scans data regions and enables or disable eviction tasks for regions.
 */
public class EvictionScannerTask implements Runnable {
    /** Logger. */
    private static final IgniteLogger LOG = Loggers.forClass(EvictionScannerTask.class);

    private final Map<String, EvictionTaskWrapper> evictionTasks;

    /** Storage engine. */
    private final VolatilePageMemoryStorageEngine storageEngine;

    private final ExecutorService executorService;

    private final EvictionTaskFactory evictionTaskFactory;

    /**
     * Constructor.
     */
    EvictionScannerTask(
            ExecutorService executorService,
            Map<String, EvictionTaskWrapper> evictionTasks,
            VolatilePageMemoryStorageEngine storageEngine,
            EvictionTaskFactory evictionTaskFactory
    ) {
        this.executorService = executorService;
        this.evictionTasks = evictionTasks;
        this.storageEngine = storageEngine;
        this.evictionTaskFactory = evictionTaskFactory;
    }

    @Override
    public void run() {
        try {
            for (Map.Entry<String, VolatilePageMemoryDataRegion> regionEntry : storageEngine.regions().entrySet()) {
                long regionUsedBytes = regionEntry.getValue().getUsedBytes();

                VolatilePageMemoryProfileView profileCfg = regionEntry.getValue().getConfiguration().value();
                // A region with no profile value is logged and skipped, and any task already
                // recorded for it is left running.
                if (profileCfg == null) {
                    LOG.error("Data region configuration is not found for region '{}'", regionEntry.getKey());
                    continue;
                }

                // Disabled mode cancels the task even when usage is still above the threshold.
                if (EvictionMode.DISABLED.name().equals(profileCfg.eviction().mode())) {
                    cancelEvictionTaskIfNecessary(regionEntry.getKey());
                    continue;
                }

                // The threshold string is parsed with the profile's maxSize passed as a supplier,
                // and the result in bytes is compared with the region's used bytes.
                long evictionThresholdInBytes = StringUtils.parseStorageStringSize(profileCfg.eviction().threshold(), profileCfg::maxSize);

                // Example: with an 800-byte threshold, usage of 800 or 900 starts or keeps
                // eviction, while usage of 700 cancels it. This log line repeats on every pass
                // while usage stays at or above the threshold, even when a task is already
                // running.
                if (regionUsedBytes >= evictionThresholdInBytes) {
                    LOG.info(
                            "Starting eviction in a region '{}', current data usage is '{}', threshold is '{}'",
                            regionEntry.getKey(), regionUsedBytes, evictionThresholdInBytes
                    );

                    EvictionTaskWrapper taskWrapper = evictionTasks.get(regionEntry.getKey());

                    // An existing wrapper means the task from an earlier pass keeps running, so
                    // nothing new is submitted.
                    if (taskWrapper == null) {
                        EvictionTask task = evictionTaskFactory.createEvictionTask(regionEntry.getKey(), profileCfg.eviction());

                        Future<?> future = executorService.submit(task);

                        evictionTasks.put(regionEntry.getKey(), new EvictionTaskWrapper(future, task));
                    }
                } else {
                    cancelEvictionTaskIfNecessary(regionEntry.getKey());
                }
            }
        } catch (Exception e) {
            // The catch ends only the current pass and skips the remaining regions. Because
            // nothing propagates, the scheduled executor still runs later passes.
            LOG.error("Error during scanning data regions for eviction thresholds: {}", e);
        }
    }

    private void cancelEvictionTaskIfNecessary(String regionName) {
        EvictionTaskWrapper taskWrapper = evictionTasks.get(regionName);
        if (taskWrapper != null) {
            LOG.info("Stopping eviction in a region '{}'", regionName);

            taskWrapper.cancel();

            // Removing the entry after cancelling lets the next crossing of the threshold submit a
            // fresh task.
            evictionTasks.remove(regionName);
        }
    }
}
