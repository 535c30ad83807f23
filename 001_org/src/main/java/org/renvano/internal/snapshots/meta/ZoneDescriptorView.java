/*
 * Jackson-bound view of a distribution zone: the name from ObjectDescriptorView, partition and
 * replica counts, three data-node auto-adjust settings, a filter string and the storage profiles
 * view. Each value is written under the same name it is read from, so a written view reads back
 * equal field by field.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * View of a distribution zone.
 */
public class ZoneDescriptorView extends ObjectDescriptorView {
    /**
     * The int properties are primitives, so a JSON object that lacks one of them reads back as 0
     * rather than failing.
     */
    private final int partitions;

    private final int replicas;

    private final int dataNodesAutoAdjust;

    private final int dataNodesAutoAdjustScaleUp;

    private final int dataNodesAutoAdjustScaleDown;

    /**
     * Unlike the ints, this can be null, since a missing or null "filter" stays null.
     */
    private final String filter;

    /**
     * Nested object written as {"profiles": [...]} and read through that view's own creator.
     */
    private final StorageProfilesDescriptorView storageProfiles;

    /** Constructor. */
    @JsonCreator
    public ZoneDescriptorView(
            @JsonProperty("name") String name,
            @JsonProperty("partitions") int partitions,
            @JsonProperty("replicas") int replicas,
            @JsonProperty("dataNodesAutoAdjust") int dataNodesAutoAdjust,
            @JsonProperty("dataNodesAutoAdjustScaleUp") int dataNodesAutoAdjustScaleUp,
            @JsonProperty("dataNodesAutoAdjustScaleDown") int dataNodesAutoAdjustScaleDown,
            @JsonProperty("filter") String filter,
            @JsonProperty("storageProfiles") StorageProfilesDescriptorView storageProfiles
    ) {
        super(name);
        this.partitions = partitions;
        this.replicas = replicas;
        this.dataNodesAutoAdjust = dataNodesAutoAdjust;
        this.dataNodesAutoAdjustScaleUp = dataNodesAutoAdjustScaleUp;
        this.dataNodesAutoAdjustScaleDown = dataNodesAutoAdjustScaleDown;
        this.filter = filter;
        this.storageProfiles = storageProfiles;
    }

    @JsonProperty("partitions")
    public int partitions() {
        return partitions;
    }

    @JsonProperty("replicas")
    public int replicas() {
        return replicas;
    }

    @JsonProperty("dataNodesAutoAdjust")
    public int dataNodesAutoAdjust() {
        return dataNodesAutoAdjust;
    }

    @JsonProperty("dataNodesAutoAdjustScaleUp")
    public int dataNodesAutoAdjustScaleUp() {
        return dataNodesAutoAdjustScaleUp;
    }

    @JsonProperty("dataNodesAutoAdjustScaleDown")
    public int dataNodesAutoAdjustScaleDown() {
        return dataNodesAutoAdjustScaleDown;
    }

    @JsonProperty("filter")
    public String filter() {
        return filter;
    }

    @JsonProperty("storageProfiles")
    public StorageProfilesDescriptorView storageProfiles() {
        return storageProfiles;
    }
}
