/*
 * Builds a new catalog in which each temporary table that stands in for a snapshot table takes
 * that table's name. For every table in the snapshot meta, the table's own name must be free in
 * its schema and a table named prefix plus name must exist. The temporary descriptor is then
 * swapped, by id, in a copied table list. The catalog is updated once, after every table has
 * passed both checks.
 */
package org.renvano.internal.snapshots.catalog;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.CatalogCommand;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.renvano.internal.snapshots.SnapshotException;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.renvano.internal.snapshots.meta.TableDescriptorView;
import org.renvano.internal.snapshots.meta.TableSnapshotMeta;

/**
 * Gives each temporary table "&lt;prefix&gt;&lt;name&gt;" of a snapshot's tables the table's own name.
 */
public class RenameTemporaryTablesCommand implements CatalogCommand {
    /**
     * Prepended to each snapshot table name to find its temporary table: with prefix tmp_ and
     * table T, the lookup is for tmp_T in T's schema.
     */
    private final String tmpTableNamePrefix;

    private final SnapshotMeta snapshotMeta;

    public RenameTemporaryTablesCommand(String tmpTableNamePrefix, SnapshotMeta snapshotMeta) {
        this.tmpTableNamePrefix = tmpTableNamePrefix;
        this.snapshotMeta = snapshotMeta;
    }

    @Override
    public Catalog apply(Catalog catalog) {
        // Mutable copy of the current tables. Changes reach a catalog only through the update at
        // the end, so a throw part way through leaves the input catalog untouched.
        List<CatalogTableDescriptor> tables = catalog.tables().stream().collect(Collectors.toList());

        for (TableSnapshotMeta tableMeta : snapshotMeta.tableSnapshotMetas()) {
            TableDescriptorView view = tableMeta.schema().tableDescriptor();

            if (catalog.table(view.schemaName(), view.name()) != null) {
                throw new SnapshotException("Table " + view.schemaName() + "." + view.name() + " still exists");
            }

            CatalogTableDescriptor tmpTable = catalog.table(view.schemaName(), tmpTableNamePrefix + view.name());

            if (tmpTable == null) {
                throw new SnapshotException("Temporary table " + tmpTableNamePrefix + view.name() + " does not exist");
            }

            // Matches by id rather than by name, so only the temporary descriptor is replaced, by
            // a copy that carries the table's own name.
            tables.replaceAll(table -> table.id() == tmpTable.id() ? tmpTable.withName(view.name()) : table);
        }

        return catalog.update(catalog.objectIdGenState(), tables, catalog.indexes());
    }
}
