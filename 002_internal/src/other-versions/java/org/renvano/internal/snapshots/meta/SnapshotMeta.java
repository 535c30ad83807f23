/*
 * Holds the whole-snapshot metadata record and serves as its Jackson JSON mapping: the annotated
 * constructor is used when reading, and the annotated getters define the properties written. Each
 * constructor parameter name must match its getter's property name, or values would not
 * round-trip.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** Description of the snapshot. */
public class SnapshotMeta {
    /**
     * JSON form of the snapshot metadata file. The JSON property names are the stored format, and
     * one differs from the Java name: "tableMetas". Renaming them breaks reading existing
     * snapshots.
     */
    private final long creationTimestamp;

    private final Collection<String> nodeNames;

    private final Collection<TableSnapshotMeta> tableSnapshotMetas;

    private final Collection<ZoneDescriptorView> zoneDescriptors;

    private final UUID snapshotId;

    /**
     * Null for a snapshot without a parent; SnapshotMetaWriter uses a non-null value to store only
     * the table versions added since that parent.
     */
    private final UUID parentSnapshotId;

    /**
     * Copied in from the writer's configured buffer size; this class only stores it.
     */
    private final int bufferSize;

    /**
     * Under Jackson's default settings a property missing from the JSON arrives as 0 for the
     * primitive parameters and as null for the object ones.
     */
    @JsonCreator
    public SnapshotMeta(
            @JsonProperty("snapshotId") UUID snapshotId,
            @JsonProperty("creationTimestamp") long creationTimestamp,
            @JsonProperty("nodeNames") Collection<String> nodeNames,
            @JsonProperty("tableMetas") Collection<TableSnapshotMeta> tableSnapshotMetas,
            @JsonProperty("zoneDescriptors") Collection<ZoneDescriptorView> zoneDescriptors,
            @JsonProperty("parentSnapshotId") @Nullable UUID parentSnapshotId,
            @JsonProperty("bufferSize") int bufferSize
    ) {
        this.snapshotId = snapshotId;
        this.creationTimestamp = creationTimestamp;
        this.nodeNames = nodeNames;
        this.zoneDescriptors = zoneDescriptors;
        this.tableSnapshotMetas = tableSnapshotMetas;
        this.parentSnapshotId = parentSnapshotId;
        this.bufferSize = bufferSize;
    }

    @JsonGetter("creationTimestamp")
    public long creationTimestamp() {
        return creationTimestamp;
    }

    /**
     * Annotated with JsonProperty rather than JsonGetter, which has the same effect on a getter.
     */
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

    @JsonGetter("parentSnapshotId")
    @Nullable
    public UUID parentSnapshotId() {
        return parentSnapshotId;
    }

    @JsonGetter("snapshotId")
    public UUID snapshotId() {
        return snapshotId;
    }

    @JsonGetter("bufferSize")
    public int bufferSize() {
        return bufferSize;
    }

}
