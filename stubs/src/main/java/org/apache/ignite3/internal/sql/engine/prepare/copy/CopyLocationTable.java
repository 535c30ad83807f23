/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.sql.engine.prepare.copy;

import java.util.List;

/** A table of a COPY command, with the columns the statement lists (none: all columns). */
public class CopyLocationTable implements CopyLocation {
    private final String tableName;

    private final List<String> columns;

    public CopyLocationTable(String tableName, List<String> columns) {
        this.tableName = tableName;
        this.columns = List.copyOf(columns);
    }

    public String tableName() {
        return tableName;
    }

    public List<String> columns() {
        return columns;
    }
}
