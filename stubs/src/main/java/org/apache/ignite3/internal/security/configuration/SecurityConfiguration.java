/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.ConfigurationTree;
import org.apache.ignite3.configuration.ConfigurationValue;
import org.apache.ignite3.configuration.RootKey;

/** The security configuration. */
public interface SecurityConfiguration extends ConfigurationTree<SecurityView, SecurityChange> {
    /** Key. */
    RootKey<SecurityConfiguration, SecurityView> KEY = new RootKey<>(SecurityConfigurationSchema.class);

    ConfigurationValue<Boolean> enabled();

    AuthenticationConfiguration authentication();

    AuthorizationConfiguration authorization();
}
