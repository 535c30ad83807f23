/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.pagememory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.ignite3.configuration.ConfigurationProperty;
import org.apache.ignite3.internal.catalog.CatalogService;
import org.apache.ignite3.internal.pagememory.configuration.schema.VolatilePageMemoryProfileConfiguration;
import org.apache.ignite3.internal.storage.configurations.StorageConfiguration;
import org.apache.ignite3.internal.table.distributed.TableManager;

/**
 * The in-memory (volatile page memory) storage engine: a data region for each of its profiles in the node's storage
 * configuration, named as the profile. A table whose storage profile names a region keeps its partitions there.
 */
public class VolatilePageMemoryStorageEngine {
    private final Map<String, VolatilePageMemoryDataRegion> regions = new LinkedHashMap<>();

    /** Makes the regions of the profiles that the node's configuration holds. */
    public VolatilePageMemoryStorageEngine(StorageConfiguration storageConfig, CatalogService catalog, TableManager tableManager) {
        for (String name : storageConfig.profiles().value().namedListKeys()) {
            ConfigurationProperty<?> profile = storageConfig.profiles().get(name);
            if (profile instanceof VolatilePageMemoryProfileConfiguration) {
                regions.put(name, new VolatilePageMemoryDataRegion(name, (VolatilePageMemoryProfileConfiguration) profile,
                        catalog, tableManager));
            }
        }
    }

    /** The data regions by storage profile name. */
    public Map<String, VolatilePageMemoryDataRegion> regions() {
        return regions;
    }
}
