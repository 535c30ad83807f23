/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

import java.util.List;

/** A sorted index over columns, each with its order. */
public class CatalogSortedIndexDescriptor extends CatalogIndexDescriptor {
    private final List<CatalogIndexColumnDescriptor> columns;

    public CatalogSortedIndexDescriptor(int id, String name, int tableId, boolean unique, List<CatalogIndexColumnDescriptor> columns) {
        super(id, name, tableId, unique);
        this.columns = List.copyOf(columns);
    }

    public List<CatalogIndexColumnDescriptor> columns() {
        return columns;
    }
}
