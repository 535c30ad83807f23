package org.renvano.internal.security.ldap.configuration;

import org.apache.ignite3.configuration.annotation.NamedConfigValue;
import org.apache.ignite3.configuration.annotation.PolymorphicConfigInstance;
import org.apache.ignite3.configuration.annotation.Secret;
import org.apache.ignite3.configuration.annotation.Value;
import org.apache.ignite3.internal.security.configuration.AuthenticationProviderConfigurationSchema;

/**
 * Configuration schema of an authentication provider that signs users in against an LDAP directory.
 */
@PolymorphicConfigInstance(LdapAuthenticationProviderConfigurationSchema.TYPE)
public class LdapAuthenticationProviderConfigurationSchema extends AuthenticationProviderConfigurationSchema {
    /** Type id. */
    public static final String TYPE = "ldap";

    /** URL of the directory server, {@code ldap://host:port} or {@code ldaps://host:port}. */
    @Value
    public String url;

    /** DN to bind with for the searches; empty: the searches run anonymously. */
    @Value(hasDefault = true)
    public String bindDn = "";

    /** Password of {@link #bindDn}. */
    @Secret
    @Value(hasDefault = true)
    public String bindPassword = "";

    /** Base DN under which a user's entry is searched. */
    @Value
    public String userSearchBase;

    /** Filter that finds a user's entry; {@code {0}} is the user name. */
    @Value(hasDefault = true)
    public String userSearchFilter = "(uid={0})";

    /** Base DN under which a user's groups are searched. */
    @Value
    public String groupSearchBase;

    /** Filter that finds a user's groups; {@code {0}} is the DN of the user's entry. */
    @Value(hasDefault = true)
    public String groupSearchFilter = "(member={0})";

    /** Attribute of a group entry that holds the group's name. */
    @Value(hasDefault = true)
    public String groupNameAttribute = "cn";

    /** Roles of the groups, by group name. */
    @NamedConfigValue
    public LdapRoleMappingConfigurationSchema roleMapping;
}
