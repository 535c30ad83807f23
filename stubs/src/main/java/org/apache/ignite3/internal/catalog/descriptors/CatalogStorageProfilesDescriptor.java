/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog.descriptors;

import java.util.List;

/** The storage profiles a zone offers its tables. */
public class CatalogStorageProfilesDescriptor {
    private final List<String> profiles;

    public CatalogStorageProfilesDescriptor(List<String> profiles) {
        this.profiles = List.copyOf(profiles);
    }

    /** Names of the profiles. */
    public List<String> profiles() {
        return profiles;
    }
}
