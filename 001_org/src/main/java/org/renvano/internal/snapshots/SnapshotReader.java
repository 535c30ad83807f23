/*
 * Per-node restore step. It reads the snapshot's meta from disk and narrows it to the tables the
 * restore asks for. It then finds each table's temporary table in the latest catalog and starts
 * one TableSnapshotReader per table on the shared pool. The returned future joins all of these and
 * yields the meta that was used.
 */
package org.renvano.internal.snapshots;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.renvano.internal.snapshots.meta.TableDescriptorView;
import org.renvano.internal.snapshots.meta.TableSnapshotMeta;

/**
 * Restores this node's part of a snapshot: the rows of each table's partition files go into the local partitions of
 * the table's temporary table, which the coordinator created for the restore.
 */
class SnapshotReader {
    private final SnapshotManagerContext context;

    SnapshotReader(SnapshotManagerContext context) {
        this.context = context;
    }

    /** Restores the tables of the operation and answers the meta of the restored tables. */
    CompletableFuture<SnapshotMeta> restoreSnapshot(SnapshotContext<RestoreSnapshotGlobalState> snapshotContext) {
        return snapshotContext.inBusyLockAsync(() -> {
            RestoreSnapshotGlobalState state = snapshotContext.snapshotState();
            // readSnapshotMeta returns a fresh object, so handing it to filterTables, which may
            // change it, leaves the file untouched.
            SnapshotMeta meta = context.snapshotMetaSerializer().readSnapshotMeta(state.targetSnapshotId());

            SnapshotUtils.filterTables(meta, state.tableNames());

            CatalogManager catalog = context.catalogManager();
            // The catalog version is read once, so every lookup in the loop sees the same catalog
            // even if it changes in the meantime.
            int catalogVersion = catalog.latestCatalogVersion();
            String tmpTableNamePrefix = SnapshotManager.tmpTableNamePrefix(state.operationId());
            List<CompletableFuture<Void>> futures = new ArrayList<>();

            for (TableSnapshotMeta tableMeta : meta.tableSnapshotMetas()) {
                TableDescriptorView view = tableMeta.schema().tableDescriptor();
                // A temporary table is looked up as prefix plus original name in the original
                // schema, the naming that CreateTemporaryTablesCommand uses. For example, prefix
                // "TMP_" and PUBLIC.ORDERS look up PUBLIC.TMP_ORDERS.
                CatalogTableDescriptor tmpTable = catalog.catalog(catalogVersion)
                        .table(view.schemaName(), tmpTableNamePrefix + view.name());

                // A missing table stops the loop with an exception; readers already started for
                // earlier tables are not cancelled.
                if (tmpTable == null) {
                    throw new SnapshotException("Temporary table " + tmpTableNamePrefix + view.name() + " does not exist");
                }

                TableViewInternal table = context.tableManager().cachedTable(tmpTable.id());

                futures.add(new TableSnapshotReader(snapshotContext, table.internalTable(), tableMeta, tmpTable,
                        context.threadPool(), context.storageUpdateConfiguration()).restorePartitionSnapshots());
            }

            // allOf fails if any table's restore fails, and completes at once when there are no
            // tables; on success the meta is the result.
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(v -> meta);
        });
    }
}
