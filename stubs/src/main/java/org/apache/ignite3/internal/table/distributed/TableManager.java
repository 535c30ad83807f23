/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.table.distributed;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.catalog.events.CatalogEvent;
import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.replicator.ReplicaManager;
import org.apache.ignite3.internal.replicator.TablePartitionId;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.jetbrains.annotations.Nullable;

/**
 * The tables of this node: a table is made for each table the catalog creates, and its partitions' replicas started;
 * renames and locks follow the catalog; a dropped table's replicas are stopped and the table is gone.
 */
public class TableManager {
    private final Map<Integer, TableViewInternal> tables = new ConcurrentHashMap<>();

    /** Constructor. */
    public TableManager(CatalogManager catalogManager, ReplicaManager replicaManager, HybridClock clock) {
        catalogManager.listen(CatalogEvent.TABLE_CREATE, parameters -> {
            CatalogTableDescriptor descriptor = catalogManager.table(parameters.tableId(), parameters.catalogVersion());
            int partitions = catalogManager.zone(descriptor.zoneId(), parameters.catalogVersion()).partitions();
            tables.put(descriptor.id(), new TableViewInternal(descriptor, partitions, clock));
            for (int p = 0; p < partitions; p++) {
                replicaManager.replicaStarted(new TablePartitionId(descriptor.id(), p));
            }
            return CompletableFuture.completedFuture(false);
        });
        catalogManager.listen(CatalogEvent.TABLE_ALTER, parameters -> {
            tables.get(parameters.tableId()).update(catalogManager.table(parameters.tableId(), parameters.catalogVersion()));
            return CompletableFuture.completedFuture(false);
        });
        catalogManager.listen(CatalogEvent.TABLE_DROP, parameters -> {
            TableViewInternal table = tables.remove(parameters.tableId());
            for (int p = 0; p < table.internalTable().partitions(); p++) {
                replicaManager.replicaStopping(new TablePartitionId(table.tableId(), p));
            }
            return CompletableFuture.completedFuture(false);
        });
    }

    /** The table with the id, or null. */
    public @Nullable TableViewInternal cachedTable(int tableId) {
        return tables.get(tableId);
    }

    /** The table with the name, or null. */
    public @Nullable TableViewInternal table(String name) {
        return tables.values().stream().filter(t -> t.name().equals(name)).findFirst().orElse(null);
    }
}
