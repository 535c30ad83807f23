/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

import java.util.List;
import org.jetbrains.annotations.Nullable;

/** A schema and its tables. */
public class CatalogSchemaDescriptor extends CatalogObjectDescriptor {
    private final List<CatalogTableDescriptor> tables;

    public CatalogSchemaDescriptor(int id, String name, List<CatalogTableDescriptor> tables) {
        super(id, name);
        this.tables = List.copyOf(tables);
    }

    public List<CatalogTableDescriptor> tables() {
        return tables;
    }

    /** The table of the schema with the name, or null. */
    public @Nullable CatalogTableDescriptor table(String name) {
        return tables.stream().filter(t -> t.name().equals(name)).findFirst().orElse(null);
    }
}
