/*
 * Snapshot meta of one table, pairing its schema view with row counts keyed by partition id. In
 * JSON the map keys become strings and are parsed back to integers, so two partitions appear as,
 * for example, {"0": 120, "1": 98}.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Snapshot meta of one table: its schema and the number of rows saved of each partition.
 */
public class TableSnapshotMeta {
    private final TableSchemaView schema;

    private final Map<Integer, Long> numEntriesByPartitionId;

    @JsonCreator
    public TableSnapshotMeta(
            @JsonProperty("schema") TableSchemaView schema,
            @JsonProperty("numEntriesByPartitionId") Map<Integer, Long> numEntriesByPartitionId
    ) {
        this.schema = schema;
        this.numEntriesByPartitionId = numEntriesByPartitionId;
    }

    @JsonProperty("schema")
    public TableSchemaView schema() {
        return schema;
    }

    @JsonProperty("numEntriesByPartitionId")
    public Map<Integer, Long> numEntriesByPartitionId() {
        return numEntriesByPartitionId;
    }
}
