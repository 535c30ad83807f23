/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

/** A column of a sorted index and its order. */
public class CatalogIndexColumnDescriptor {
    private final String name;

    private final boolean ascending;

    public CatalogIndexColumnDescriptor(String name, boolean ascending) {
        this.name = name;
        this.ascending = ascending;
    }

    public String name() {
        return name;
    }

    public boolean ascending() {
        return ascending;
    }
}
