/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog;

import java.util.Collection;
import java.util.List;
import org.apache.ignite3.internal.catalog.descriptors.CatalogIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSchemaDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogZoneDescriptor;
import org.jetbrains.annotations.Nullable;

/** Read access to the catalog's versions. */
public interface CatalogService {
    /** The version active at the hybrid timestamp (long form). */
    int activeCatalogVersion(long timestamp);

    int latestCatalogVersion();

    Catalog catalog(int version);

    default Collection<CatalogTableDescriptor> tables(int version) {
        return catalog(version).tables();
    }

    default @Nullable CatalogTableDescriptor table(int tableId, int version) {
        return catalog(version).table(tableId);
    }

    /** The default schema. */
    default @Nullable CatalogSchemaDescriptor schema(int version) {
        return catalog(version).schema(Catalog.DEFAULT_SCHEMA_NAME);
    }

    default @Nullable CatalogSchemaDescriptor schema(int schemaId, int version) {
        return catalog(version).schema(schemaId);
    }

    default @Nullable CatalogZoneDescriptor zone(int zoneId, int version) {
        return catalog(version).zone(zoneId);
    }

    default @Nullable CatalogIndexDescriptor index(int indexId, int version) {
        return catalog(version).index(indexId);
    }

    default List<CatalogIndexDescriptor> indexes(int version, int tableId) {
        return catalog(version).indexes(tableId);
    }
}
