/*
 * Turns catalog descriptors into view objects for one fixed catalog version, picked once from the
 * timestamp given to the constructor, so every view built by one factory comes from the same
 * catalog state. The main path is createTableSchemaView: it finds or builds the table's zone view,
 * then builds the table view, the primary key index view and the secondary index views, and
 * bundles them into a TableSchemaView. Zone views are cached by zone ID across calls, so after
 * processing a set of tables, zoneViews() returns one view per distinct zone those tables use.
 * Each lookup goes through a resolve helper that asserts the descriptor exists at that version.
 */
package org.renvano.internal.snapshots.meta;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.CatalogService;
import org.apache.ignite3.internal.catalog.descriptors.CatalogHashIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSchemaDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSortedIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogZoneDescriptor;

/**
 * Builds descriptor views for given catalog version.
 *
 * @see ZoneDescriptorView
 * @see TableDescriptorView
 * @see IndexDescriptorView
 * @see TableSchemaView
 */
@SuppressWarnings("ThrowableNotThrown")
public class DescriptorViewFactory {
    private final CatalogService catalogService;

    /**
     * Fixed at construction; every catalog lookup below passes this same version rather than
     * asking for the latest one.
     */
    private final int catalogVersion;

    /**
     * Filled only by createTableSchemaView through computeIfAbsent. A direct call to
     * createZoneDescriptorView builds a view but does not add it here.
     */
    private final Map<Integer, ZoneDescriptorView> zoneViews = new HashMap<>();

    public DescriptorViewFactory(CatalogService catalogService, long timestamp) {
        this.catalogService = catalogService;
        this.catalogVersion = catalogService.activeCatalogVersion(timestamp);
    }

    public Collection<ZoneDescriptorView> zoneViews() {
        // HashMap.values() is a live view, so zones added by later createTableSchemaView calls
        // also appear in a collection returned earlier.
        return zoneViews.values();
    }

    public TableSchemaView createTableSchemaView(CatalogTableDescriptor tableDescriptor) {
        // Tables that share a zone get the same view object: two tables in zone 5 resolve zone 5
        // only once. The table view then takes its zone name from this view.
        ZoneDescriptorView zoneView = zoneViews.computeIfAbsent(tableDescriptor.zoneId(), this::createZoneDescriptorView);

        TableDescriptorView tableView = createTableDescriptorView(tableDescriptor, zoneView);
        int pkIndexId = tableDescriptor.primaryKeyIndexId();

        // Looked up by ID, not taken from the index list below, so it is resolved even though that
        // list also contains it.
        IndexDescriptorView pkIndexView = createIndexDescriptorView(resolveIndex(pkIndexId));
        // The table's index list includes the primary key index, so it is filtered out by ID. For
        // example, indexes 10, 11 and 12 with primary key 10 give a primary key view from 10 and
        // secondary views from 11 and 12.
        List<IndexDescriptorView> secondaryIndexViews = catalogService.indexes(catalogVersion, tableDescriptor.id()).stream()
                .filter(indexDescriptor -> indexDescriptor.id() != pkIndexId)
                .map(DescriptorViewFactory::createIndexDescriptorView)
                .collect(Collectors.toList());

        return new TableSchemaView(tableView, pkIndexView, secondaryIndexViews);
    }

    public ZoneDescriptorView createZoneDescriptorView(int zoneId) {
        CatalogZoneDescriptor descriptor = resolveZone(zoneId);

        return new ZoneDescriptorView(
                descriptor.name(),
                descriptor.partitions(),
                descriptor.replicas(),
                descriptor.dataNodesAutoAdjust(),
                descriptor.dataNodesAutoAdjustScaleUp(),
                descriptor.dataNodesAutoAdjustScaleDown(),
                descriptor.filter(),
                new StorageProfilesDescriptorView(descriptor.storageProfiles())
        );
    }

    /**
     * The zone name comes from the zone view passed in, and the schema name from the schema ID
     * resolved at this version. Each catalog column is wrapped in a TableColumnDescriptorView.
     */
    private TableDescriptorView createTableDescriptorView(CatalogTableDescriptor descriptor, ZoneDescriptorView zoneDescriptor) {
        CatalogSchemaDescriptor schemaDescriptor = resolveSchema(descriptor.schemaId());

        return new TableDescriptorView(
                descriptor.name(),
                zoneDescriptor.name(),
                schemaDescriptor.name(),
                descriptor.columns().stream()
                        .map(TableColumnDescriptorView::new)
                        .collect(Collectors.toList()),
                descriptor.colocationColumns(),
                descriptor.storageProfile(),
                descriptor.expireColumn(),
                descriptor.secondaryDataStorageName()
        );
    }

    /**
     * Chooses the view by runtime type. Any index descriptor that is neither a hash nor a sorted
     * one gets an IllegalArgumentException.
     */
    private static IndexDescriptorView createIndexDescriptorView(CatalogIndexDescriptor descriptor) {
        if (descriptor instanceof CatalogHashIndexDescriptor) {
            return createHashIndexDescriptorView((CatalogHashIndexDescriptor) descriptor);
        }

        if (descriptor instanceof CatalogSortedIndexDescriptor) {
            return createSortedIndexDescriptorView((CatalogSortedIndexDescriptor) descriptor);
        }

        throw new IllegalArgumentException("Unknown index descriptor type: " + descriptor.getClass());
    }

    private static HashIndexDescriptorView createHashIndexDescriptorView(CatalogHashIndexDescriptor descriptor) {
        return new HashIndexDescriptorView(descriptor.name(), descriptor.unique(), descriptor.columns());
    }

    /**
     * Sorted index columns are wrapped one by one in IndexColumnDescriptorView. Hash index columns
     * are passed on as they are.
     */
    private static SortedIndexDescriptorView createSortedIndexDescriptorView(CatalogSortedIndexDescriptor descriptor) {
        return new SortedIndexDescriptorView(descriptor.name(), descriptor.unique(), descriptor.columns().stream()
                .map(IndexColumnDescriptorView::new)
                .collect(Collectors.toList()));
    }

    private CatalogSchemaDescriptor resolveSchema(int schemaId) {
        CatalogSchemaDescriptor descriptor = catalogService.schema(schemaId, catalogVersion);
        // The check runs only when assertions are enabled (-ea); otherwise a missing schema is
        // returned as null. The message gives both the ID and the version to help diagnosis.
        assert descriptor != null : String.format("Schema not found: id=%d, catalogVersion=%d", schemaId, catalogVersion);
        return descriptor;
    }

    private CatalogZoneDescriptor resolveZone(int zoneId) {
        CatalogZoneDescriptor descriptor = catalogService.zone(zoneId, catalogVersion);
        assert descriptor != null : String.format("Zone not found: id=%d, catalogVersion=%d", zoneId, catalogVersion);
        return descriptor;
    }

    private CatalogIndexDescriptor resolveIndex(int indexId) {
        CatalogIndexDescriptor descriptor = catalogService.index(indexId, catalogVersion);
        assert descriptor != null : String.format("Index not found: id=%d, catalogVersion=%d", indexId, catalogVersion);
        return descriptor;
    }
}
