/*
 * Builds one eviction task per data region of the volatile page-memory engine, using a profile's
 * eviction settings. The engine and clock are fixed at construction. Each call looks the region up
 * by name, turns the profile's threshold text into a byte count, and hands region, threshold and
 * clock to a new EvictionTask.
 */
package org.renvano.internal.eviction.task;

import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.pagememory.configuration.schema.PageMemoryEvictionView;
import org.apache.ignite3.internal.storage.pagememory.VolatilePageMemoryDataRegion;
import org.apache.ignite3.internal.storage.pagememory.VolatilePageMemoryStorageEngine;
import org.apache.ignite3.internal.util.StringUtils;
import org.renvano.internal.eviction.EvictionMode;

/**
 * Creates the eviction tasks of the data regions of the in-memory storage engine.
 */
public class EvictionTaskFactory {
    /**
     * Source of the regions, looked up by name on each call.
     */
    private final VolatilePageMemoryStorageEngine storageEngine;

    private final HybridClock clock;

    /**
     * Constructor.
     *
     * @param storageEngine In-memory storage engine whose regions are evicted.
     * @param clock Clock that times the deletions.
     */
    public EvictionTaskFactory(VolatilePageMemoryStorageEngine storageEngine, HybridClock clock) {
        this.storageEngine = storageEngine;
        this.clock = clock;
    }

    /**
     * Creates the task of a region for the eviction settings of its profile.
     *
     * @param regionName Region name (its storage profile's name).
     * @param eviction Eviction settings of the profile.
     * @return Task.
     * @throws IllegalArgumentException If the mode is not one of {@link EvictionMode}, or is not one that evicts.
     */
    public EvictionTask createEvictionTask(String regionName, PageMemoryEvictionView eviction) {
        // EvictionMode.valueOf throws IllegalArgumentException for a name that is not a constant,
        // and any constant other than RANDOM is rejected here, so only random eviction gets a
        // task.
        if (EvictionMode.valueOf(eviction.mode()) != EvictionMode.RANDOM) {
            throw new IllegalArgumentException("No eviction task for mode " + eviction.mode());
        }
        VolatilePageMemoryDataRegion region = storageEngine.regions().get(regionName);
        // The threshold string is parsed as a storage size, with the region's configured maximum
        // size passed to the parse as a supplier. The region name must match a registered region,
        // because the lookup result is dereferenced here.
        long threshold = StringUtils.parseStorageStringSize(eviction.threshold(), region.getConfiguration().value()::maxSize);

        return new EvictionTask(region, threshold, clock);
    }
}
