/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema;

import java.util.List;

/** The columns of one version of a table. */
public class SchemaDescriptor {
    private final int version;

    private final List<Column> columns;

    public SchemaDescriptor(int version, List<Column> columns) {
        this.version = version;
        this.columns = List.copyOf(columns);
    }

    public int version() {
        return version;
    }

    /** Number of columns. */
    public int length() {
        return columns.size();
    }

    public Column column(int index) {
        return columns.get(index);
    }

    public List<Column> columns() {
        return columns;
    }
}
