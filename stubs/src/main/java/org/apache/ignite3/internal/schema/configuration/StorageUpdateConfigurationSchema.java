/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema.configuration;

import org.apache.ignite3.configuration.annotation.ConfigurationRoot;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.annotation.Value;
import org.apache.ignite3.configuration.validation.Range;

/** How rows are written to storage: the batch size of a bulk write. */
@ConfigurationRoot(rootName = "storageUpdate", type = ConfigurationType.DISTRIBUTED)
public class StorageUpdateConfigurationSchema {
    /** Most bytes of rows written to a partition's storage in one batch. */
    @Value(hasDefault = true)
    @Range(min = 1)
    public int batchByteLength = 1024 * 1024;
}
