/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.annotation.NamedConfigValue;
import org.apache.ignite3.configuration.annotation.PolymorphicConfigInstance;

/** A provider that signs in the users it holds, by password. */
@PolymorphicConfigInstance(BasicAuthenticationProviderConfigurationSchema.TYPE)
public class BasicAuthenticationProviderConfigurationSchema extends AuthenticationProviderConfigurationSchema {
    /** Type id. */
    public static final String TYPE = "basic";

    @NamedConfigValue
    public BasicUserConfigurationSchema users;
}
