/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

import org.apache.ignite3.configuration.annotation.Config;
import org.apache.ignite3.configuration.annotation.InjectedName;
import org.apache.ignite3.configuration.annotation.NamedConfigValue;
import org.apache.ignite3.configuration.annotation.Value;

/** A role, by its name. */
@Config
public class RoleConfigurationSchema {
    @InjectedName
    public String name;

    /** Privileges granted to the role, each under a name of its own. */
    @NamedConfigValue
    public PrivilegeConfigurationSchema privileges;

    /** Names of the users the role is assigned to. */
    @Value(hasDefault = true)
    public String[] users = new String[0];
}
