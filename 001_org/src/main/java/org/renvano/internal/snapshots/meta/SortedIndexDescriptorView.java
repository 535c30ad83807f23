/*
 * Jackson-bound view of a sorted index: the name and uniqueness from the parent, plus an ordered
 * list of column views, each with its own direction.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * View of a sorted index.
 */
public class SortedIndexDescriptorView extends IndexDescriptorView {
    private final List<IndexColumnDescriptorView> columns;

    @JsonCreator
    public SortedIndexDescriptorView(
            @JsonProperty("name") String name,
            @JsonProperty("unique") boolean unique,
            @JsonProperty("columns") List<IndexColumnDescriptorView> columns
    ) {
        super(name, unique);
        // Keeps the list given, without copying.
        this.columns = columns;
    }

    @JsonProperty("columns")
    public List<IndexColumnDescriptorView> columns() {
        return columns;
    }
}
