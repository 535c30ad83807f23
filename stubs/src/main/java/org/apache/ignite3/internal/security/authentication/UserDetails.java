/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.authentication;

import java.util.Set;

/** A signed-in user: its name, the provider that signed it in and the roles the provider gave it. */
public class UserDetails {
    private final String username;

    private final String providerName;

    private final Set<String> roles;

    public UserDetails(String username, String providerName, Set<String> roles) {
        this.username = username;
        this.providerName = providerName;
        this.roles = Set.copyOf(roles);
    }

    public String username() {
        return username;
    }

    public String providerName() {
        return providerName;
    }

    public Set<String> roles() {
        return roles;
    }
}
