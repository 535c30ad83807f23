/*
 * Turns catalog descriptors from one Catalog into the serializable view objects stored in snapshot
 * metadata. createTableSchemaView assembles a table's view from its zone, schema, column versions,
 * primary key index and secondary indexes, looking each up by id through resolve helpers that
 * assert the descriptor exists. Zone views are built lazily and cached by zone id, so an instance
 * accumulates the distinct zones of every table passed to it, which zoneViews then returns.
 */
package org.renvano.internal.snapshots.meta;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.descriptors.CatalogHashIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSchemaDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSortedIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableSchemaVersions;
import org.apache.ignite3.internal.catalog.descriptors.CatalogZoneDescriptor;
import org.jetbrains.annotations.Nullable;

/** Factory for creating the descriptor views. */
public class DescriptorViewFactory {
    private final Catalog catalog;

    /**
     * Keyed by zone id, so two tables in one zone share one view.
     */
    private final Map<Integer, ZoneDescriptorView> zoneViews = new HashMap<>();

    public DescriptorViewFactory(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Returns the map's live values view, not a copy, so zones added by later
     * createTableSchemaView calls appear in it too.
     */
    public Collection<ZoneDescriptorView> zoneViews() {
        return zoneViews.values();
    }

    public TableSchemaView createTableSchemaView(
            CatalogTableDescriptor tableDescriptor,
            @Nullable Integer parentSnapshotCatalogTableVersion
    ) {
        // computeIfAbsent builds a zone view only for the first table of that zone.
        ZoneDescriptorView zoneView = zoneViews.computeIfAbsent(tableDescriptor.zoneId(), this::createZoneDescriptorView);
        TableVersionView[] tableSchemaVersions = createTableVersionViews(tableDescriptor.schemaVersions(), parentSnapshotCatalogTableVersion);
        CatalogSchemaDescriptor schemaDescriptor = resolveSchema(catalog, tableDescriptor.schemaId());

        TableDescriptorView tableView = createTableDescriptorView(tableDescriptor, zoneView, schemaDescriptor, tableSchemaVersions);
        int pkIndexId = tableDescriptor.primaryKeyIndexId();
        IndexDescriptorView pkIndexView = createIndexDescriptorView(resolveIndex(catalog, pkIndexId));
        // Any index whose id equals the primary key index id is dropped, since that one is already
        // stored as pkIndexView.
        List<IndexDescriptorView> secondaryIndexViews = catalog.indexes(tableDescriptor.id()).stream()
                .filter(indexDescriptor -> indexDescriptor.id() != pkIndexId)
                .map(DescriptorViewFactory::createIndexDescriptorView)
                .collect(Collectors.toList());

        return new TableSchemaView(tableView, pkIndexView, secondaryIndexViews);
    }

    /**
     * Copies the zone's name, partition and replica counts, auto-adjust settings, filter and
     * storage profiles; the zone id itself is not stored, and table views refer to their zone by
     * name.
     */
    public ZoneDescriptorView createZoneDescriptorView(int zoneId) {
        CatalogZoneDescriptor descriptor = resolveZone(catalog, zoneId);
        return new ZoneDescriptorView(
                descriptor.name(),
                descriptor.partitions(),
                descriptor.replicas(),
                descriptor.dataNodesAutoAdjust(),
                descriptor.dataNodesAutoAdjustScaleUp(),
                descriptor.dataNodesAutoAdjustScaleDown(),
                descriptor.filter(),
                new StorageProfilesDescriptorView(descriptor.storageProfiles()));
    }

    private TableDescriptorView createTableDescriptorView(CatalogTableDescriptor descriptor,
            ZoneDescriptorView zoneDescriptor,
            CatalogSchemaDescriptor schemaDescriptor,
            TableVersionView[] tableSchemaVersions) {
        return new TableDescriptorView(
                descriptor.id(),
                descriptor.tableVersion(),
                descriptor.name(),
                zoneDescriptor.name(),
                schemaDescriptor.name(),
                descriptor.columns().stream().map(TableColumnDescriptorView::new).collect(Collectors.toList()),
                tableSchemaVersions,
                descriptor.colocationColumns(),
                descriptor.storageProfile(),
                descriptor.secondaryStorageProfile(),
                descriptor.expireColumn()
        );
    }

    /**
     * Chooses which schema versions of the table to store. Without a parent only the latest is
     * kept, e.g. latest 5 gives an array holding version 5. With a parent at version 3 and latest
     * 5, firstToSave is 4 and the array holds versions 4 and 5, in ascending order. A parent
     * already at the latest version yields an empty array, as nothing changed.
     */
    private static TableVersionView[] createTableVersionViews(
            CatalogTableSchemaVersions schemaVersions,
            @Nullable Integer parentSnapshotCatalogTableVersion
    ) {
        int latestVersion = schemaVersions.latestVersion();
        if (parentSnapshotCatalogTableVersion != null && parentSnapshotCatalogTableVersion == latestVersion) {
            return new TableVersionView[0];
        }

        int firstToSave = parentSnapshotCatalogTableVersion == null ? latestVersion : parentSnapshotCatalogTableVersion + 1;
        TableVersionView[] versions = new TableVersionView[latestVersion - firstToSave + 1];
        for (int i = 0; i < versions.length; i++) {
            List<TableColumnDescriptorView> columns = schemaVersions.get(firstToSave + i).columns().stream()
                    .map(TableColumnDescriptorView::new)
                    .collect(Collectors.toList());
            versions[i] = new TableVersionView(columns);
        }
        return versions;
    }

    /**
     * Only hash and sorted index descriptors are supported; any other subtype throws
     * IllegalArgumentException, which aborts building the whole table view.
     */
    private static IndexDescriptorView createIndexDescriptorView(CatalogIndexDescriptor descriptor) {
        if (descriptor instanceof CatalogHashIndexDescriptor) {
            return createHashIndexDescriptorView((CatalogHashIndexDescriptor) descriptor);
        } else if (descriptor instanceof CatalogSortedIndexDescriptor) {
            return createSortedIndexDescriptorView((CatalogSortedIndexDescriptor) descriptor);
        } else {
            throw new IllegalArgumentException("Unknown index descriptor type: " + descriptor.getClass());
        }
    }

    private static HashIndexDescriptorView createHashIndexDescriptorView(CatalogHashIndexDescriptor descriptor) {
        // Hash index columns are stored as given, while sorted index columns are each wrapped in
        // IndexColumnDescriptorView.
        return new HashIndexDescriptorView(descriptor.name(), descriptor.unique(), descriptor.columns());
    }

    private static SortedIndexDescriptorView createSortedIndexDescriptorView(CatalogSortedIndexDescriptor descriptor) {
        return new SortedIndexDescriptorView(
                descriptor.name(),
                descriptor.unique(),
                descriptor.columns().stream().map(IndexColumnDescriptorView::new).collect(Collectors.toList())
        );
    }

    /**
     * Each resolve helper fails through its assert only when assertions are enabled; otherwise a
     * missing descriptor is returned as null and the caller fails later when using it.
     */
    private static CatalogSchemaDescriptor resolveSchema(Catalog catalog, int schemaId) {
        CatalogSchemaDescriptor descriptor = catalog.schema(schemaId);
        assert descriptor != null : String.format(
                "Schema not found: id=%d, catalogVersion=%d", schemaId, catalog.version());

        return descriptor;
    }

    private static CatalogZoneDescriptor resolveZone(Catalog catalog, int zoneId) {
        CatalogZoneDescriptor descriptor = catalog.zone(zoneId);
        assert descriptor != null : String.format(
                "Zone not found: id=%d, catalogVersion=%d", zoneId, catalog.version());

        return descriptor;
    }

    private static CatalogIndexDescriptor resolveIndex(Catalog catalog, int indexId) {
        CatalogIndexDescriptor descriptor = catalog.index(indexId);
        assert descriptor != null : String.format(
                "Index not found: id=%d, catalogVersion=%d", indexId, catalog.version());

        return descriptor;
    }
}
