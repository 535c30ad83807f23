/*
 * Contributes the eviction configuration root to the node-local configuration, so each node holds
 * its own eviction settings.
 */
package org.renvano.internal.eviction;

import com.google.auto.service.AutoService;

import java.util.Collection;
import java.util.Set;

import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.RootKey;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.renvano.internal.eviction.configuration.EvictionConfiguration;

/**
 * Registers the eviction root of the node-local configuration; found via ServiceLoader.
 */
@AutoService(ConfigurationModule.class)
public class EvictionConfigurationModule implements ConfigurationModule {
    @Override
    public ConfigurationType type() {
        // LOCAL places the root in per-node configuration rather than cluster-wide configuration.
        return ConfigurationType.LOCAL;
    }

    @Override
    public Collection<RootKey<?, ?>> rootKeys() {
        return Set.of(EvictionConfiguration.KEY);
    }
}
