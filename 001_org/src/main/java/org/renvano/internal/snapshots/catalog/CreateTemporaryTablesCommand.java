/*
 * Catalog command that adds, in one catalog change, an empty copy of every table in a snapshot
 * meta. It chains one CreateTableCommand per table. Secondary indexes recorded in the snapshot are
 * not recreated.
 */
package org.renvano.internal.snapshots.catalog;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.CatalogCommand;
import org.apache.ignite3.internal.catalog.commands.CreateTableCommand;
import org.renvano.internal.snapshots.meta.HashIndexDescriptorView;
import org.renvano.internal.snapshots.meta.IndexColumnDescriptorView;
import org.renvano.internal.snapshots.meta.IndexDescriptorView;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.renvano.internal.snapshots.meta.SortedIndexDescriptorView;
import org.renvano.internal.snapshots.meta.TableDescriptorView;
import org.renvano.internal.snapshots.meta.TableSnapshotMeta;

/**
 * Creates an empty table "&lt;prefix&gt;&lt;name&gt;" in the same schema for every table of a snapshot, with the
 * table's columns and primary key as the snapshot describes them.
 */
public class CreateTemporaryTablesCommand implements CatalogCommand {
    private final String tmpTableNamePrefix;

    private final SnapshotMeta snapshotMeta;

    public CreateTemporaryTablesCommand(String tmpTableNamePrefix, SnapshotMeta snapshotMeta) {
        this.tmpTableNamePrefix = tmpTableNamePrefix;
        this.snapshotMeta = snapshotMeta;
    }

    @Override
    public Catalog apply(Catalog catalog) {
        // Each CreateTableCommand applies to the catalog returned by the previous one, so later
        // tables see earlier ones and the final catalog holds them all. For example, prefix "TMP_"
        // with PUBLIC.A and PUBLIC.B adds PUBLIC.TMP_A and then PUBLIC.TMP_B.
        for (TableSnapshotMeta tableMeta : snapshotMeta.tableSnapshotMetas()) {
            TableDescriptorView table = tableMeta.schema().tableDescriptor();

            // Column definitions come from the snapshot through toColumnParams, not from any
            // current table of the same name. The primary key columns follow the order of the
            // snapshot's primary key index.
            catalog = new CreateTableCommand(
                    table.schemaName(),
                    tmpTableNamePrefix + table.name(),
                    table.columns().stream().map(column -> column.toColumnParams()).collect(Collectors.toList()),
                    columnNames(tableMeta.schema().primaryKeyIndex())
            ).apply(catalog);
        }

        return catalog;
    }

    /**
     * A sorted index holds column descriptors, so their names are mapped out. Any other index is
     * cast to a hash index, whose columns are already names, and an index of a third kind throws
     * ClassCastException.
     */
    private static List<String> columnNames(IndexDescriptorView index) {
        if (index instanceof SortedIndexDescriptorView) {
            return ((SortedIndexDescriptorView) index).columns().stream()
                    .map(IndexColumnDescriptorView::name)
                    .collect(Collectors.toList());
        }

        return ((HashIndexDescriptorView) index).columns();
    }
}
