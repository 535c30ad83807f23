/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

import java.util.List;
import org.jetbrains.annotations.Nullable;

/** A table: its schema, zone, columns, primary key and version. */
public class CatalogTableDescriptor extends CatalogObjectDescriptor {
    private final int schemaId;

    private final int zoneId;

    private final int primaryKeyIndexId;

    private final int tableVersion;

    private final List<CatalogTableColumnDescriptor> columns;

    private final List<String> primaryKeyColumns;

    private final List<String> colocationColumns;

    private final String storageProfile;

    private final boolean locked;

    /** Constructor. */
    public CatalogTableDescriptor(int id, String name, int schemaId, int zoneId, int primaryKeyIndexId, int tableVersion,
            List<CatalogTableColumnDescriptor> columns, List<String> primaryKeyColumns, List<String> colocationColumns,
            String storageProfile, boolean locked) {
        super(id, name);
        this.schemaId = schemaId;
        this.zoneId = zoneId;
        this.primaryKeyIndexId = primaryKeyIndexId;
        this.tableVersion = tableVersion;
        this.columns = List.copyOf(columns);
        this.primaryKeyColumns = List.copyOf(primaryKeyColumns);
        this.colocationColumns = List.copyOf(colocationColumns);
        this.storageProfile = storageProfile;
        this.locked = locked;
    }

    /** The same table under another name. */
    public CatalogTableDescriptor withName(String newName) {
        return new CatalogTableDescriptor(id(), newName, schemaId, zoneId, primaryKeyIndexId, tableVersion, columns,
                primaryKeyColumns, colocationColumns, storageProfile, locked);
    }

    /** The same table, locked against writes through the table API or not. */
    public CatalogTableDescriptor withLocked(boolean newLocked) {
        return new CatalogTableDescriptor(id(), name(), schemaId, zoneId, primaryKeyIndexId, tableVersion, columns,
                primaryKeyColumns, colocationColumns, storageProfile, newLocked);
    }

    public int schemaId() {
        return schemaId;
    }

    public int zoneId() {
        return zoneId;
    }

    public int primaryKeyIndexId() {
        return primaryKeyIndexId;
    }

    /** Version of the table's columns; a new one on each change of them. */
    public int tableVersion() {
        return tableVersion;
    }

    public List<CatalogTableColumnDescriptor> columns() {
        return columns;
    }

    public List<String> primaryKeyColumns() {
        return primaryKeyColumns;
    }

    public List<String> colocationColumns() {
        return colocationColumns;
    }

    public String storageProfile() {
        return storageProfile;
    }

    /** Whether writes through the table API are refused. */
    public boolean locked() {
        return locked;
    }

    /** Column whose time ends a row's life; none in this stand-in. */
    public @Nullable String expireColumn() {
        return null;
    }

    /** Name of the secondary data storage of the table; none in this stand-in. */
    public @Nullable String secondaryDataStorageName() {
        return null;
    }
}
