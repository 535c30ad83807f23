/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.pagememory.configuration.schema;

import org.apache.ignite3.configuration.annotation.Config;
import org.apache.ignite3.configuration.annotation.Value;

/** When rows are evicted from a data region: the mode (DISABLED: never) and the threshold of used bytes. */
@Config
public class PageMemoryEvictionConfigurationSchema {
    @Value(hasDefault = true)
    public String mode = "DISABLED";

    /** A percentage of the region's maximum size ("90%") or a size ("200MB"). */
    @Value(hasDefault = true)
    public String threshold = "90%";
}
