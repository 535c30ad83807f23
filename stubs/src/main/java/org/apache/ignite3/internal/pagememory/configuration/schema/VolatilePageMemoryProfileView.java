/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.pagememory.configuration.schema;

import org.apache.ignite3.internal.storage.configurations.StorageProfileView;

/** View of a profile of the in-memory storage engine. */
public interface VolatilePageMemoryProfileView extends StorageProfileView {
    long maxSize();

    PageMemoryEvictionView eviction();
}
