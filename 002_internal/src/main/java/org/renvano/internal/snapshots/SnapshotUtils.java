package org.renvano.internal.snapshots;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.metastorage.Entry;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.renvano.internal.snapshots.meta.TableDescriptorView;

/**
 * Utility class for snapshots.
 */
public class SnapshotUtils {
    /**
     * Filters the snapshot metadata to include only the tables with the given names.
     */
    public static void filterTables(SnapshotMeta snapshotMeta, Set<String> tableNames) {
        // An empty set means no filter, so every table stays in the metadata.
        if (tableNames.isEmpty()) {
            return;
        }

        // Removes entries from the list returned by tableSnapshotMetas() in place, so that list
        // must accept removal.
        snapshotMeta.tableSnapshotMetas().removeIf(table -> {
            TableDescriptorView tableDescriptor = table.schema().tableDescriptor();
            // A table is kept only if its name is in tableNames.
            return !tableNames.contains(tableDescriptor.name());
        });
    }

    /**
     * Returns {@code true} in case an entry is missing.
     *
     * @param entry Entry.
     * @return {@code true} in case an entry is missing.
     */
    public static boolean isMissing(Entry entry) {
        return entry == null || entry.value() == null;
    }

    /**
     * Collect temporary table IDs for the given snapshot operation.
     */
    public static Set<Integer> tempTableIds(SnapshotMeta snapshotMeta, long operationId, Catalog catalog) {
        String tmpPrefix = SnapshotManager.tmpTableNamePrefix(operationId);
        return snapshotMeta.tableSnapshotMetas()
                .stream()
                .map(tableMeta -> tableMeta.schema().tableDescriptor())
                .map(tableDescriptor -> {
                    // The temporary table sits in the same schema as the source table. Its name is
                    // the operation prefix followed by the source name.
                    String tmpName = tmpPrefix + tableDescriptor.name();
                    // A temporary table must exist in this catalog for every table in the
                    // metadata. Equal ids collapse in the returned set.
                    return catalog.table(tableDescriptor.schemaName(), tmpName).id();
                }).collect(Collectors.toSet());
    }
}
