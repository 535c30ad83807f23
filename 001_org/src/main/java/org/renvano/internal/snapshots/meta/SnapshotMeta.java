/*
 * Holds the top-level snapshot metadata as Jackson binds it to and from JSON: creation timestamp,
 * node names, per-table metas and zone descriptors.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

/**
 * Snapshot metadata to retain in a snapshot description file.
 */
public class SnapshotMeta {
    private final long creationTimestamp;

    private final Collection<String> nodeNames;

    private final Collection<TableSnapshotMeta> tableSnapshotMetas;

    private final Collection<ZoneDescriptorView> zoneDescriptors;

    /**
     * The JSON property is "tableMetas" while the field is tableSnapshotMetas. The constructor and
     * getter must keep the same property name, or the value written out would not be read back.
     */
    @JsonCreator
    public SnapshotMeta(
            @JsonProperty("creationTimestamp") long creationTimestamp,
            @JsonProperty("nodeNames") Collection<String> nodeNames,
            @JsonProperty("tableMetas") Collection<TableSnapshotMeta> tableSnapshotMetas,
            @JsonProperty("zoneDescriptors") Collection<ZoneDescriptorView> zoneDescriptors
    ) {
        this.creationTimestamp = creationTimestamp;
        this.nodeNames = nodeNames;
        this.zoneDescriptors = zoneDescriptors;
        this.tableSnapshotMetas = tableSnapshotMetas;
    }

    @JsonGetter("creationTimestamp")
    public long creationTimestamp() {
        return creationTimestamp;
    }

    @JsonProperty("nodeNames")
    public Collection<String> nodeNames() {
        return nodeNames;
    }

    @JsonGetter("zoneDescriptors")
    public Collection<ZoneDescriptorView> zoneDescriptors() {
        return zoneDescriptors;
    }

    @JsonGetter("tableMetas")
    public Collection<TableSnapshotMeta> tableSnapshotMetas() {
        return tableSnapshotMetas;
    }
}
