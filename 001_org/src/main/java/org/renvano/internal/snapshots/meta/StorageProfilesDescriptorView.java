/*
 * Jackson-bound view of the storage profile names of a zone, built from JSON or from a catalog
 * profiles descriptor.
 */
package org.renvano.internal.snapshots.meta;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.ignite3.internal.catalog.descriptors.CatalogStorageProfilesDescriptor;

/**
 * View of the storage profiles of a zone.
 */
public class StorageProfilesDescriptorView {
    private final List<String> profiles;

    @JsonCreator
    public StorageProfilesDescriptorView(@JsonProperty("profiles") List<String> profiles) {
        this.profiles = profiles;
    }

    /**
     * Package-private conversion from the catalog form; this class keeps the descriptor's profile
     * list without copying it.
     */
    StorageProfilesDescriptorView(CatalogStorageProfilesDescriptor descriptor) {
        this(descriptor.profiles());
    }

    @JsonProperty("profiles")
    public List<String> profiles() {
        return profiles;
    }
}
