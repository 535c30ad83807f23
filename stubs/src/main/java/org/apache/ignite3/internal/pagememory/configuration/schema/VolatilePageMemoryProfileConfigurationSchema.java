/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.pagememory.configuration.schema;

import org.apache.ignite3.configuration.annotation.ConfigValue;
import org.apache.ignite3.configuration.annotation.PolymorphicConfigInstance;
import org.apache.ignite3.configuration.annotation.Value;
import org.apache.ignite3.internal.storage.configurations.StorageProfileConfigurationSchema;

/** A profile of the in-memory (volatile page memory) storage engine: one data region of the engine. */
@PolymorphicConfigInstance(VolatilePageMemoryProfileConfigurationSchema.ENGINE)
public class VolatilePageMemoryProfileConfigurationSchema extends StorageProfileConfigurationSchema {
    /** Type id: the engine's name. */
    public static final String ENGINE = "volatile";

    /** Most bytes the region may hold. */
    @Value(hasDefault = true)
    public long maxSize = 256L * 1024 * 1024;

    @ConfigValue
    public PageMemoryEvictionConfigurationSchema eviction;
}
