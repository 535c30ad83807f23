/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema;

import org.apache.ignite3.sql.ColumnType;

/** A column of a schema version. */
public class Column {
    private final String name;

    private final ColumnType type;

    private final boolean nullable;

    public Column(String name, ColumnType type, boolean nullable) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
    }

    public String name() {
        return name;
    }

    public ColumnType type() {
        return type;
    }

    public boolean nullable() {
        return nullable;
    }
}
