/*
 * Jackson-bound view of a hash index: the name and uniqueness held by the parent class, plus the
 * indexed column names, written and read under the property names shown.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * View of a hash index.
 */
public class HashIndexDescriptorView extends IndexDescriptorView {
    private final List<String> columns;

    @JsonCreator
    public HashIndexDescriptorView(
            @JsonProperty("name") String name,
            @JsonProperty("unique") boolean unique,
            @JsonProperty("columns") List<String> columns
    ) {
        super(name, unique);
        // Stores the list as given, without copying.
        this.columns = columns;
    }

    @JsonProperty("columns")
    public List<String> columns() {
        return columns;
    }
}
