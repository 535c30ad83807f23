/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema.row;

import org.apache.ignite3.internal.schema.SchemaDescriptor;
import org.jetbrains.annotations.Nullable;

/** The values of a row in a schema version. */
public class Row {
    private final SchemaDescriptor schema;

    private final Object[] values;

    public Row(SchemaDescriptor schema, Object[] values) {
        this.schema = schema;
        this.values = values.clone();
    }

    public SchemaDescriptor schema() {
        return schema;
    }

    public @Nullable Object value(int col) {
        return values[col];
    }
}
