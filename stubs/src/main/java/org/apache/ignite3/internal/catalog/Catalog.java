/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.ignite3.internal.catalog.descriptors.CatalogIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSchemaDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogStorageProfilesDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogZoneDescriptor;
import org.jetbrains.annotations.Nullable;

/** One version of the catalog, active from its time on: zones, schemas, tables and indexes. Immutable. */
public class Catalog {
    /** Name of the schema of tables created without one. */
    public static final String DEFAULT_SCHEMA_NAME = "PUBLIC";

    /** Name of the zone of tables created without one. */
    public static final String DEFAULT_ZONE_NAME = "Default";

    private final int version;

    private final long time;

    private final int objectIdGenState;

    private final Map<Integer, CatalogZoneDescriptor> zones = new LinkedHashMap<>();

    private final Map<Integer, String> schemaNames;

    private final Map<Integer, CatalogSchemaDescriptor> schemas = new LinkedHashMap<>();

    private final Map<Integer, CatalogTableDescriptor> tables = new LinkedHashMap<>();

    private final Map<Integer, CatalogIndexDescriptor> indexes = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param version Version.
     * @param time Hybrid timestamp (long form) from which the version is active.
     * @param objectIdGenState The next free object id.
     * @param zones Zones.
     * @param schemaNames Schema names by schema id.
     * @param tables Tables.
     * @param indexes Indexes.
     */
    public Catalog(int version, long time, int objectIdGenState, Collection<CatalogZoneDescriptor> zones,
            Map<Integer, String> schemaNames, Collection<CatalogTableDescriptor> tables, Collection<CatalogIndexDescriptor> indexes) {
        this.version = version;
        this.time = time;
        this.objectIdGenState = objectIdGenState;
        this.schemaNames = Map.copyOf(schemaNames);
        zones.forEach(zone -> this.zones.put(zone.id(), zone));
        tables.forEach(table -> this.tables.put(table.id(), table));
        indexes.forEach(index -> this.indexes.put(index.id(), index));
        schemaNames.forEach((id, name) -> schemas.put(id, new CatalogSchemaDescriptor(id, name,
                tables.stream().filter(t -> t.schemaId() == id).collect(Collectors.toList()))));
    }

    /** The catalog of a new cluster: the default zone and schema, no tables. */
    static Catalog initial(int defaultZonePartitions) {
        CatalogZoneDescriptor zone = new CatalogZoneDescriptor(0, DEFAULT_ZONE_NAME, defaultZonePartitions, 1, 0, 0, 0, "$..*",
                new CatalogStorageProfilesDescriptor(List.of("default")));

        return new Catalog(0, 0, 2, List.of(zone), Map.of(1, DEFAULT_SCHEMA_NAME), List.of(), List.of());
    }

    /** The same objects as a new version active from the time. */
    Catalog withVersion(int newVersion, long newTime) {
        return new Catalog(newVersion, newTime, objectIdGenState, zones.values(), schemaNames, tables.values(), indexes.values());
    }

    /** This catalog with other tables and indexes and the next free object id; a command builds its result with it. */
    public Catalog update(int newObjectIdGenState, Collection<CatalogTableDescriptor> newTables,
            Collection<CatalogIndexDescriptor> newIndexes) {
        return new Catalog(version, time, newObjectIdGenState, zones.values(), schemaNames, newTables, newIndexes);
    }

    public int version() {
        return version;
    }

    public long time() {
        return time;
    }

    public int objectIdGenState() {
        return objectIdGenState;
    }

    public Collection<CatalogTableDescriptor> tables() {
        return new ArrayList<>(tables.values());
    }

    public Collection<CatalogIndexDescriptor> indexes() {
        return new ArrayList<>(indexes.values());
    }

    public @Nullable CatalogTableDescriptor table(int tableId) {
        return tables.get(tableId);
    }

    public @Nullable CatalogTableDescriptor table(String schemaName, String tableName) {
        CatalogSchemaDescriptor schema = schema(schemaName);
        return schema == null ? null : schema.table(tableName);
    }

    public @Nullable CatalogSchemaDescriptor schema(int schemaId) {
        return schemas.get(schemaId);
    }

    public @Nullable CatalogSchemaDescriptor schema(String name) {
        return schemas.values().stream().filter(s -> s.name().equals(name)).findFirst().orElse(null);
    }

    public @Nullable CatalogZoneDescriptor zone(int zoneId) {
        return zones.get(zoneId);
    }

    public @Nullable CatalogZoneDescriptor zone(String name) {
        return zones.values().stream().filter(z -> z.name().equals(name)).findFirst().orElse(null);
    }

    public @Nullable CatalogIndexDescriptor index(int indexId) {
        return indexes.get(indexId);
    }

    /** Indexes of the table. */
    public List<CatalogIndexDescriptor> indexes(int tableId) {
        return indexes.values().stream().filter(i -> i.tableId() == tableId).collect(Collectors.toList());
    }
}
