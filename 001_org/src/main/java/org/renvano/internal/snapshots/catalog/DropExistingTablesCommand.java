/*
 * Catalog command that removes, in one update, every listed table found in the catalog, together
 * with all indexes on those tables.
 */
package org.renvano.internal.snapshots.catalog;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.CatalogCommand;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;

/**
 * Drops the listed tables, with their indexes, that exist; names that no table has are passed over.
 */
public class DropExistingTablesCommand implements CatalogCommand {
    private final Map<String, List<String>> tableNamesBySchema;

    public DropExistingTablesCommand(Map<String, List<String>> tableNamesBySchema) {
        this.tableNamesBySchema = tableNamesBySchema;
    }

    @Override
    public Catalog apply(Catalog catalog) {
        // Names are resolved against the catalog being changed. Unknown names give null and are
        // filtered out, and duplicates collapse in the ID set.
        Set<Integer> dropped = tableNamesBySchema.entrySet().stream()
                .flatMap(e -> e.getValue().stream().map(name -> catalog.table(e.getKey(), name)))
                .filter(table -> table != null)
                .map(CatalogTableDescriptor::id)
                .collect(Collectors.toSet());

        // The object ID generator state carries over unchanged. An empty map, or one with no
        // matching names, yields a catalog with the same tables and indexes.
        return catalog.update(
                catalog.objectIdGenState(),
                catalog.tables().stream().filter(table -> !dropped.contains(table.id())).collect(Collectors.toList()),
                catalog.indexes().stream().filter(index -> !dropped.contains(index.tableId())).collect(Collectors.toList())
        );
    }
}
