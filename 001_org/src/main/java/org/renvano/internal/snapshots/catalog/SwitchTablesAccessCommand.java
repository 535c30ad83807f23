/*
 * Builds a new catalog in which every snapshot table that still exists under its schema and name
 * gets the same locked flag: true from lockTables and false from unlockTables. Tables that are
 * missing are skipped without error. All changes land in one catalog update made from a copied
 * table list.
 */
package org.renvano.internal.snapshots.catalog;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.CatalogCommand;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.renvano.internal.snapshots.meta.TableDescriptorView;

/**
 * Locks the existing tables of a snapshot against writes, or unlocks them.
 */
public class SwitchTablesAccessCommand implements CatalogCommand {
    private final SnapshotMeta snapshotMeta;

    private final boolean locked;

    /**
     * Private, so callers choose the direction only through the two named factories.
     */
    private SwitchTablesAccessCommand(SnapshotMeta snapshotMeta, boolean locked) {
        this.snapshotMeta = snapshotMeta;
        this.locked = locked;
    }

    public static CatalogCommand lockTables(SnapshotMeta snapshotMeta) {
        return new SwitchTablesAccessCommand(snapshotMeta, true);
    }

    public static CatalogCommand unlockTables(SnapshotMeta snapshotMeta) {
        return new SwitchTablesAccessCommand(snapshotMeta, false);
    }

    @Override
    public Catalog apply(Catalog catalog) {
        List<CatalogTableDescriptor> tables = catalog.tables().stream().collect(Collectors.toList());

        snapshotMeta.tableSnapshotMetas().forEach(tableMeta -> {
            TableDescriptorView view = tableMeta.schema().tableDescriptor();
            CatalogTableDescriptor table = catalog.table(view.schemaName(), view.name());

            if (table != null) {
                // Replaced by id in the copied list, so the input catalog is only read.
                tables.replaceAll(t -> t.id() == table.id() ? t.withLocked(locked) : t);
            }
        });

        return catalog.update(catalog.objectIdGenState(), tables, catalog.indexes());
    }
}
