/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

/** A distribution zone: how the data of its tables is split into partitions and replicated. */
public class CatalogZoneDescriptor extends CatalogObjectDescriptor {
    private final int partitions;

    private final int replicas;

    private final int dataNodesAutoAdjust;

    private final int dataNodesAutoAdjustScaleUp;

    private final int dataNodesAutoAdjustScaleDown;

    private final String filter;

    private final CatalogStorageProfilesDescriptor storageProfiles;

    /** Constructor. */
    public CatalogZoneDescriptor(int id, String name, int partitions, int replicas, int dataNodesAutoAdjust,
            int dataNodesAutoAdjustScaleUp, int dataNodesAutoAdjustScaleDown, String filter,
            CatalogStorageProfilesDescriptor storageProfiles) {
        super(id, name);
        this.partitions = partitions;
        this.replicas = replicas;
        this.dataNodesAutoAdjust = dataNodesAutoAdjust;
        this.dataNodesAutoAdjustScaleUp = dataNodesAutoAdjustScaleUp;
        this.dataNodesAutoAdjustScaleDown = dataNodesAutoAdjustScaleDown;
        this.filter = filter;
        this.storageProfiles = storageProfiles;
    }

    public int partitions() {
        return partitions;
    }

    public int replicas() {
        return replicas;
    }

    public int dataNodesAutoAdjust() {
        return dataNodesAutoAdjust;
    }

    public int dataNodesAutoAdjustScaleUp() {
        return dataNodesAutoAdjustScaleUp;
    }

    public int dataNodesAutoAdjustScaleDown() {
        return dataNodesAutoAdjustScaleDown;
    }

    public String filter() {
        return filter;
    }

    public CatalogStorageProfilesDescriptor storageProfiles() {
        return storageProfiles;
    }
}
