/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

import java.util.List;

/** A hash index over columns. */
public class CatalogHashIndexDescriptor extends CatalogIndexDescriptor {
    private final List<String> columns;

    public CatalogHashIndexDescriptor(int id, String name, int tableId, boolean unique, List<String> columns) {
        super(id, name, tableId, unique);
        this.columns = List.copyOf(columns);
    }

    public List<String> columns() {
        return columns;
    }
}
