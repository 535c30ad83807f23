/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

/** An index of a table. */
public abstract class CatalogIndexDescriptor extends CatalogObjectDescriptor {
    private final int tableId;

    private final boolean unique;

    CatalogIndexDescriptor(int id, String name, int tableId, boolean unique) {
        super(id, name);
        this.tableId = tableId;
        this.unique = unique;
    }

    public int tableId() {
        return tableId;
    }

    public boolean unique() {
        return unique;
    }
}
