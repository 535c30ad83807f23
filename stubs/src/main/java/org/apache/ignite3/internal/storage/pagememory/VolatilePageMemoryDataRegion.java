/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.pagememory;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.ignite3.internal.catalog.CatalogService;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.pagememory.configuration.schema.VolatilePageMemoryProfileConfiguration;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.internal.table.distributed.TableManager;

/** A data region of the in-memory storage engine: the partitions of the tables whose storage profile it is. */
public class VolatilePageMemoryDataRegion {
    private final String name;

    private final VolatilePageMemoryProfileConfiguration configuration;

    private final CatalogService catalog;

    private final TableManager tableManager;

    VolatilePageMemoryDataRegion(String name, VolatilePageMemoryProfileConfiguration configuration, CatalogService catalog,
            TableManager tableManager) {
        this.name = name;
        this.configuration = configuration;
        this.catalog = catalog;
        this.tableManager = tableManager;
    }

    /** The region's storage profile. */
    public VolatilePageMemoryProfileConfiguration getConfiguration() {
        return configuration;
    }

    /** The tables of the latest catalog version whose storage profile is this region's. */
    public List<TableViewInternal> tables() {
        return catalog.tables(catalog.latestCatalogVersion()).stream()
                .filter(table -> table.storageProfile().equals(name))
                .map(table -> tableManager.cachedTable(table.id()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /** Bytes of the rows that the partitions of the region's tables hold: the newest version of each row, removals aside. */
    public long getUsedBytes() {
        long bytes = 0;
        for (TableViewInternal table : tables()) {
            for (int p = 0; p < table.internalTable().partitions(); p++) {
                for (BinaryRowAndRowId row : table.internalTable().storage().getMvPartition(p)
                        .scanInterval(HybridTimestamp.MIN_VALUE, HybridTimestamp.MAX_VALUE)) {
                    bytes += row.binaryRow().tupleSliceLength();
                }
            }
        }
        return bytes;
    }
}
