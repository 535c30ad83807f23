/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.annotation.ConfigValue;
import org.apache.ignite3.configuration.annotation.ConfigurationRoot;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.annotation.Value;

/** The cluster's security: whether it is on, who may sign in and what each role may do. */
@ConfigurationRoot(rootName = "security", type = ConfigurationType.DISTRIBUTED)
public class SecurityConfigurationSchema {
    /** Whether REST requests need credentials and are authorized. */
    @Value(hasDefault = true)
    public boolean enabled = false;

    /** Providers of sign-in. */
    @ConfigValue
    public AuthenticationConfigurationSchema authentication;

    /** Roles, their privileges and their users. */
    @ConfigValue
    public AuthorizationConfigurationSchema authorization;
}
