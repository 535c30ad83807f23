/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import java.util.Collection;
import java.util.List;
import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.RootKey;
import org.apache.ignite3.configuration.annotation.ConfigurationType;

/** Registers the security configuration with the cluster-wide configuration. */
public class SecurityConfigurationModule implements ConfigurationModule {
    @Override
    public ConfigurationType type() {
        return ConfigurationType.DISTRIBUTED;
    }

    @Override
    public Collection<RootKey<?, ?>> rootKeys() {
        return List.of(SecurityConfiguration.KEY);
    }

    @Override
    public Collection<Class<?>> polymorphicSchemaExtensions() {
        return List.of(BasicAuthenticationProviderConfigurationSchema.class);
    }
}
