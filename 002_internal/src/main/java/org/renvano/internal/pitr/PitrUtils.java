/*
 * Derives temporary recovery table names and resolves their ids from a catalog.
 */
package org.renvano.internal.pitr;

import java.util.HashSet;
import java.util.Set;

import org.apache.ignite3.internal.catalog.Catalog;
import org.renvano.internal.pitr.metastorage.PitrGlobalState;

/**
 *  PITR utility methods.
 */
public final class PitrUtils {
    private PitrUtils() {
    }

    /**
     * The prefix is joined without a separator and matches the prefix given to
     * CreateTempTablesCommand.
     */
    public static String tmpTableName(String tableName) {
        return "__RECOVERY" + tableName;
    }

    /**
     * Looks up each temporary table in its original table's schema in the given catalog, so the
     * catalog must already contain them. Equal ids collapse in the set.
     */
    static Set<Integer> tmpTableIds(PitrGlobalState globalState, Catalog catalog) {
        Set<Integer> set = new HashSet<>();
        for (TableName table : globalState.tables()) {
            String name = tmpTableName(table.name());
            Integer tableId = catalog.schema(table.schema()).table(name).id();
            set.add(tableId);
        }
        return set;
    }
}
