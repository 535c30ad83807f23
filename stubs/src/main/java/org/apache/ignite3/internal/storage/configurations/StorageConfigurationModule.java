/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.configurations;

import java.util.Collection;
import java.util.Set;
import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.RootKey;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.internal.pagememory.configuration.schema.VolatilePageMemoryProfileConfigurationSchema;

/** Registers the storage root of the node configuration and the types of storage profiles; found with ServiceLoader. */
public class StorageConfigurationModule implements ConfigurationModule {
    @Override
    public ConfigurationType type() {
        return ConfigurationType.LOCAL;
    }

    @Override
    public Collection<RootKey<?, ?>> rootKeys() {
        return Set.of(StorageConfiguration.KEY);
    }

    @Override
    public Collection<Class<?>> polymorphicSchemaExtensions() {
        return Set.of(VolatilePageMemoryProfileConfigurationSchema.class);
    }
}
