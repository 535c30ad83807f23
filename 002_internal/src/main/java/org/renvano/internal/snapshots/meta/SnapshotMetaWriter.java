/*
 * Builds the metadata record of a snapshot from the catalog active at the snapshot timestamp and
 * hands it to SnapshotMetaSerializer on the given executor. The caller thread does all catalog
 * lookups and, for an incremental snapshot, reads the parent snapshot's metadata; only the final
 * write runs on the pool. Per-table schema views come from one DescriptorViewFactory, which also
 * collects the zone views of every table involved.
 */
package org.renvano.internal.snapshots.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.renvano.internal.snapshots.SnapshotMetaSerializer;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.filesystem.SnapshotUri;
import org.jetbrains.annotations.Nullable;

/** Component responsible for saving the snapshot metadata. */
public class SnapshotMetaWriter {
    private final CatalogManager catalogManager;

    private final SnapshotMetaSerializer snapshotMetaSerializer;

    private final Executor threadPool;

    /**
     * Stored unchanged in the metadata; this class does not otherwise use it.
     */
    private final int bufferSize;

    /** Constructor. */
    public SnapshotMetaWriter(
            CatalogManager catalogManager,
            SnapshotMetaSerializer snapshotMetaSerializer,
            Executor threadPool,
            int bufferSize
    ) {
        this.catalogManager = catalogManager;
        this.snapshotMetaSerializer = snapshotMetaSerializer;
        this.threadPool = threadPool;
        this.bufferSize = bufferSize;
    }

    /** Starts an asynchronous save of snapshot metadata. */
    public CompletableFuture<Void> saveSnapshotMeta(CreateSnapshotGlobalState snapshotState) {
        long timestampLong = snapshotState.timestamp().longValue();
        UUID parentSnapshotId = snapshotState.parentSnapshotId();
        Set<String> nodeNames = snapshotState.nodeNames();
        SnapshotUri snapshotUri = snapshotState.snapshotUri();

        // One factory is shared by all tables so that each zone is described once; its zone views
        // are read only after tableSnapshotMetas has filled them.
        Catalog catalog = catalogManager.activeCatalog(timestampLong);
        DescriptorViewFactory descriptorFactory = new DescriptorViewFactory(catalog);

        Collection<TableSnapshotMeta> tableSnapshotMetas = tableSnapshotMetas(
                parentSnapshotId,
                snapshotUri,
                timestampLong,
                snapshotState.tableIds(),
                descriptorFactory);

        // The operation id doubles as the snapshot id in the stored record.
        SnapshotMeta meta = new SnapshotMeta(
                snapshotState.operationId(),
                timestampLong,
                nodeNames,
                tableSnapshotMetas,
                descriptorFactory.zoneViews(),
                parentSnapshotId,
                bufferSize
        );

        // Any exception from the serializer completes the returned future exceptionally instead of
        // reaching the caller.
        return CompletableFuture.runAsync(() -> {
            snapshotMetaSerializer.writeSnapshotMeta(meta, snapshotUri);
        }, threadPool);
    }

    /** Creates the snapshot metas for the selected tables. */
    private Collection<TableSnapshotMeta> tableSnapshotMetas(
            @Nullable UUID parentSnapshotId,
            SnapshotUri snapshotUri,
            long timestampLong,
            Set<Integer> tableIds,
            DescriptorViewFactory descriptorFactory
    ) {
        Map<Integer, Integer> parentSnapshotCatalogTableVersionByTableId;
        // For an incremental snapshot the parent's metadata is read from the same snapshot URI and
        // reduced to a map from table id to the catalog table version the parent recorded; a
        // duplicate table id in the parent would make toMap throw IllegalStateException.
        if (parentSnapshotId != null) {
            SnapshotMeta parentSnapshotMeta = snapshotMetaSerializer.readSnapshotMeta(parentSnapshotId, snapshotUri);
            parentSnapshotCatalogTableVersionByTableId = parentSnapshotMeta.tableSnapshotMetas().stream()
                    .map(meta -> meta.schema().tableDescriptor())
                    .collect(Collectors.toMap(
                            TableDescriptorView::tableId,
                            TableDescriptorView::catalogTableVersion
                    ));
        } else {
            parentSnapshotCatalogTableVersionByTableId = null;
        }

        Catalog catalog = catalogManager.activeCatalog(timestampLong);
        Collection<TableSnapshotMeta> tableSnapshotMetas = new ArrayList<>();
        for (Integer tableId : tableIds) {
            CatalogTableDescriptor tableDescriptor = catalog.table(tableId);
            assert tableDescriptor != null : String.format(
                    "Table not found: id=%d, catalogVersion=%d", tableId, catalog.version());

            // A null here means save only the latest table version: either there is no parent, or
            // the parent did not contain this table, in which case get returns null.
            Integer parentSnapshotCatalogTableVersion = parentSnapshotId == null
                    ? null
                    : parentSnapshotCatalogTableVersionByTableId.get(tableId);

            TableSchemaView schemaView = descriptorFactory.createTableSchemaView(tableDescriptor, parentSnapshotCatalogTableVersion);
            tableSnapshotMetas.add(new TableSnapshotMeta(schemaView));
        }

        return tableSnapshotMetas;
    }
}
