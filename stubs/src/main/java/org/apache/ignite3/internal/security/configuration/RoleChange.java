/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.configuration;

/** Change of a role. */
public interface RoleChange extends RoleView {
    RoleChange changeUsers(String[] users);
}
