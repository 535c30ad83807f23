/*
 * Jackson-bound view of one sorted-index column, its name and direction, built either from JSON or
 * from a catalog column descriptor.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.ignite3.internal.catalog.descriptors.CatalogIndexColumnDescriptor;

/**
 * View of a column of a sorted index and its order.
 */
public class IndexColumnDescriptorView {
    private final String name;

    private final boolean ascending;

    /**
     * A JSON object without "ascending" yields false, as any absent primitive creator property
     * does.
     */
    @JsonCreator
    public IndexColumnDescriptorView(@JsonProperty("name") String name, @JsonProperty("ascending") boolean ascending) {
        this.name = name;
        this.ascending = ascending;
    }

    /**
     * Package-private, so only classes of this package turn catalog columns into views; it carries
     * over the name and the ascending flag.
     */
    IndexColumnDescriptorView(CatalogIndexColumnDescriptor descriptor) {
        this(descriptor.name(), descriptor.ascending());
    }

    @JsonProperty("name")
    public String name() {
        return name;
    }

    @JsonProperty("ascending")
    public boolean ascending() {
        return ascending;
    }
}
