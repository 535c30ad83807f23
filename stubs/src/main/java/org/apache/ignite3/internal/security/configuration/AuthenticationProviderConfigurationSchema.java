/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.annotation.InjectedName;
import org.apache.ignite3.configuration.annotation.PolymorphicConfig;
import org.apache.ignite3.configuration.annotation.PolymorphicId;

/** A provider of sign-in; its type (`basic` unless set) says how it checks credentials. */
@PolymorphicConfig
public class AuthenticationProviderConfigurationSchema {
    @PolymorphicId(hasDefault = true)
    public String type = BasicAuthenticationProviderConfigurationSchema.TYPE;

    @InjectedName
    public String name;
}
