package org.renvano.internal.security.ldap.configuration;

import org.apache.ignite3.configuration.NamedListView;
import org.apache.ignite3.internal.security.configuration.AuthenticationProviderView;

/**
 * Read-only view of an LDAP authentication provider's configuration.
 */
public interface LdapAuthenticationProviderView extends AuthenticationProviderView {
    /** URL of the directory server. */
    String url();

    /** DN to bind with for the searches; empty: anonymous. */
    String bindDn();

    /** Password of the bind DN. */
    String bindPassword();

    /** Base DN of the user search. */
    String userSearchBase();

    /** Filter of the user search; {@code {0}} is the user name. */
    String userSearchFilter();

    /** Base DN of the group search. */
    String groupSearchBase();

    /** Filter of the group search; {@code {0}} is the user's DN. */
    String groupSearchFilter();

    /** Attribute that holds a group's name. */
    String groupNameAttribute();

    /** Roles of the groups, by group name. */
    NamedListView<? extends LdapRoleMappingView> roleMapping();
}
