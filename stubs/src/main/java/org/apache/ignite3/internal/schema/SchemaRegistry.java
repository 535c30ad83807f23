/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema;

import java.util.TreeMap;
import org.apache.ignite3.internal.schema.row.Row;

/** The schema versions of a table. */
public class SchemaRegistry {
    private final TreeMap<Integer, SchemaDescriptor> schemas = new TreeMap<>();

    /**
     * This stub only ever holds the schema passed here, because nothing adds more versions;
     * Ignite's registry serves every version of the table.
     */
    public SchemaRegistry(SchemaDescriptor schema) {
        schemas.put(schema.version(), schema);
    }

    /** The schema of the version. */
    public SchemaDescriptor schema(int version) {
        SchemaDescriptor schema = schemas.get(version);
        if (schema == null) {
            throw new IllegalArgumentException("No schema version " + version);
        }
        return schema;
    }

    public SchemaDescriptor lastKnownSchema() {
        return schemas.lastEntry().getValue();
    }

    /** Reads the row, written in its own schema version, as a row of the target schema: columns match by name. */
    public Row resolve(BinaryRow row, SchemaDescriptor targetSchema) {
        SchemaDescriptor source = schema(row.schemaVersion());
        BinaryTuple tuple = new BinaryTuple(source.length(), row.tupleSlice());
        Object[] values = new Object[targetSchema.length()];
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < source.length(); j++) {
                if (source.column(j).name().equals(targetSchema.column(i).name())) {
                    values[i] = tuple.value(j, source.column(j).type());
                }
            }
        }
        return new Row(targetSchema, values);
    }
}
