package org.renvano.internal.eviction.configuration;

import org.apache.ignite3.configuration.ConfigurationTree;
import org.apache.ignite3.configuration.ConfigurationValue;
import org.apache.ignite3.configuration.RootKey;

/**
 * The configuration tree to configure eviction process related properties.
 */
public interface EvictionConfiguration extends ConfigurationTree<EvictionView, EvictionChange> {
    /** Key. */
    RootKey<EvictionConfiguration, EvictionView> KEY = new RootKey<>(EvictionConfigurationSchema.class);

    /** Checking frequency in milliseconds. */
    ConfigurationValue<Long> checkFrequency();

    /** {@inheritDoc} */
    @Override
    EvictionConfiguration directProxy();
}
