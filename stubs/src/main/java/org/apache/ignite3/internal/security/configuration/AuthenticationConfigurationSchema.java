/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.annotation.Config;
import org.apache.ignite3.configuration.annotation.NamedConfigValue;

/** Sign-in: the providers, tried in their order. */
@Config
public class AuthenticationConfigurationSchema {
    @NamedConfigValue
    public AuthenticationProviderConfigurationSchema providers;
}
