/*
 * Plain result holder that LdapClient.authenticate returns, with the sign-in name and the group
 * names found in the directory.
 */
package org.renvano.internal.security.ldap;

import java.util.Collection;

/**
 * A user signed in by an LDAP directory: its name and the names of its groups.
 */
public class LdapUserContext {
    private final String username;

    private final Collection<String> groups;

    public LdapUserContext(String username, Collection<String> groups) {
        this.username = username;
        // The collection is stored as given, not copied, so later changes by its owner show
        // through getGroups.
        this.groups = groups;
    }

    public String username() {
        return username;
    }

    public Collection<String> getGroups() {
        return groups;
    }
}
