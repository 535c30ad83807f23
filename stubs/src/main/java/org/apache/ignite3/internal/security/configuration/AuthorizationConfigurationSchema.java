/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.annotation.Config;
import org.apache.ignite3.configuration.annotation.NamedConfigValue;

/** Authorization: the roles, each with its privileges and the users it is assigned to. */
@Config
public class AuthorizationConfigurationSchema {
    @NamedConfigValue
    public RoleConfigurationSchema roles;
}
