/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

/** A catalog object: an id and a name. */
public abstract class CatalogObjectDescriptor {
    private final int id;

    private final String name;

    CatalogObjectDescriptor(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }
}
