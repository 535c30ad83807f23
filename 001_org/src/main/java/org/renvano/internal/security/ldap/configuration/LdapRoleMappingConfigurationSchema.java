package org.renvano.internal.security.ldap.configuration;

import org.apache.ignite3.configuration.annotation.Config;
import org.apache.ignite3.configuration.annotation.Value;

/**
 * Configuration schema of the roles that the members of an LDAP group get; the group's name is the key.
 */
@Config
public class LdapRoleMappingConfigurationSchema {
    /** Names of the roles. */
    @Value
    public String[] roles;
}
