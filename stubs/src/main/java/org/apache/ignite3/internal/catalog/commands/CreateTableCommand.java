/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.CatalogCommand;
import org.apache.ignite3.internal.catalog.descriptors.CatalogHashIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogIndexDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSchemaDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableColumnDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.lang.ErrorGroups;

/** Creates a table in the default zone, with a hash index on its primary key; the key also colocates its rows. */
public class CreateTableCommand implements CatalogCommand {
    private final String schemaName;

    private final String tableName;

    private final List<ColumnParams> columns;

    private final List<String> primaryKeyColumns;

    /** Constructor. */
    public CreateTableCommand(String schemaName, String tableName, List<ColumnParams> columns, List<String> primaryKeyColumns) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.columns = List.copyOf(columns);
        this.primaryKeyColumns = List.copyOf(primaryKeyColumns);
    }

    @Override
    public Catalog apply(Catalog catalog) {
        CatalogSchemaDescriptor schema = catalog.schema(schemaName);
        if (schema == null) {
            throw refused("Schema with name '" + schemaName + "' not found");
        }
        if (schema.table(tableName) != null) {
            throw refused("Table with name '" + schemaName + "." + tableName + "' already exists");
        }
        // A column name given twice is not refused here, unlike the platform's command, which
        // refuses it.
        List<String> columnNames = columns.stream().map(ColumnParams::name).collect(Collectors.toList());
        if (primaryKeyColumns.isEmpty() || !columnNames.containsAll(primaryKeyColumns)) {
            throw refused("Primary key columns " + primaryKeyColumns + " are not among the columns " + columnNames);
        }

        int tableId = catalog.objectIdGenState();
        int pkIndexId = tableId + 1;
        List<CatalogTableColumnDescriptor> columnDescriptors = columns.stream()
                .map(c -> new CatalogTableColumnDescriptor(c.name(), c.type(), c.nullable(), zeroIfNull(c.precision()),
                        zeroIfNull(c.scale()), zeroIfNull(c.length()), c.defaultValue()))
                .collect(Collectors.toList());
        CatalogTableDescriptor table = new CatalogTableDescriptor(tableId, tableName, schema.id(),
                catalog.zone(Catalog.DEFAULT_ZONE_NAME).id(), pkIndexId, 1, columnDescriptors, primaryKeyColumns,
                primaryKeyColumns, "default", false);

        List<CatalogTableDescriptor> tables = new ArrayList<>(catalog.tables());
        tables.add(table);
        List<CatalogIndexDescriptor> indexes = new ArrayList<>(catalog.indexes());
        indexes.add(new CatalogHashIndexDescriptor(pkIndexId, tableName + "_PK", tableId, true, primaryKeyColumns));

        return catalog.update(pkIndexId + 1, tables, indexes);
    }

    private static int zeroIfNull(Integer value) {
        return value == null ? 0 : value;
    }

    private static IgniteInternalException refused(String message) {
        return new IgniteInternalException(ErrorGroups.Common.ILLEGAL_ARGUMENT_ERR, message);
    }
}
