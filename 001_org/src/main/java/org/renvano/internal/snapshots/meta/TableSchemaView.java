/*
 * Groups the views that describe one table in snapshot meta: the table itself, its primary-key
 * index and its other indexes. Both index slots are typed as IndexDescriptorView, so each entry is
 * written with its "type" and read back as a hash or sorted view. The JSON name "table" differs
 * from the field name tableDescriptor, while the two index properties keep their field names.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * View of a table with its primary key index and its other indexes.
 */
public class TableSchemaView {
    private final TableDescriptorView tableDescriptor;

    private final IndexDescriptorView primaryKeyIndex;

    private final List<IndexDescriptorView> secondaryIndexes;

    /** Constructor. */
    @JsonCreator
    public TableSchemaView(
            @JsonProperty("table") TableDescriptorView tableDescriptor,
            @JsonProperty("primaryKeyIndex") IndexDescriptorView primaryKeyIndex,
            @JsonProperty("secondaryIndexes") List<IndexDescriptorView> secondaryIndexes
    ) {
        this.tableDescriptor = tableDescriptor;
        this.primaryKeyIndex = primaryKeyIndex;
        this.secondaryIndexes = secondaryIndexes;
    }

    @JsonProperty("table")
    public TableDescriptorView tableDescriptor() {
        return tableDescriptor;
    }

    @JsonProperty("primaryKeyIndex")
    public IndexDescriptorView primaryKeyIndex() {
        return primaryKeyIndex;
    }

    @JsonProperty("secondaryIndexes")
    public List<IndexDescriptorView> secondaryIndexes() {
        return secondaryIndexes;
    }
}
