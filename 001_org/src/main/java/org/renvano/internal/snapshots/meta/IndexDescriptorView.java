/*
 * Abstract base of the index views that adds the uniqueness flag to the name. Jackson writes a
 * "type" property holding "hash" or "sorted" next to the other fields. On reading, it uses that
 * property to choose HashIndexDescriptorView or SortedIndexDescriptorView.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * View of an index; written with its kind, "hash" or "sorted".
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = HashIndexDescriptorView.class, name = "hash"),
        @JsonSubTypes.Type(value = SortedIndexDescriptorView.class, name = "sorted")
})
public abstract class IndexDescriptorView extends ObjectDescriptorView {
    private final boolean unique;

    IndexDescriptorView(String name, boolean unique) {
        super(name);
        this.unique = unique;
    }

    @JsonProperty("unique")
    public boolean unique() {
        return unique;
    }
}
