/*
 * Configuration module that registers the LDAP provider schema as one more polymorphic kind of
 * authentication provider.
 */
package org.renvano.internal.security.ldap;

import com.google.auto.service.AutoService;

import java.util.Collection;
import java.util.List;

import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.renvano.internal.security.ldap.configuration.LdapAuthenticationProviderConfigurationSchema;

/**
 * Adds the LDAP provider type to the authentication providers of the cluster-wide security configuration; found via
 * ServiceLoader.
 */
@AutoService(ConfigurationModule.class)
public class LdapConfigurationModule implements ConfigurationModule {
    @Override
    public ConfigurationType type() {
        // DISTRIBUTED puts the schema into the configuration shared by the whole cluster, not into
        // each node's local configuration.
        return ConfigurationType.DISTRIBUTED;
    }

    @Override
    public Collection<Class<?>> polymorphicSchemaExtensions() {
        return List.of(LdapAuthenticationProviderConfigurationSchema.class);
    }
}
