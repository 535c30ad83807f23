/*
 * Collects privileges role by role from the role store into one list. Duplicates stay when two
 * roles grant the same privilege, and no roles give an empty list.
 */
package org.renvano.internal.rbac.privileges;

import java.util.Collection;
import java.util.stream.Collectors;

import org.renvano.internal.rbac.roles.RoleStore;

/**
 * Privileges granted to roles, as the role store keeps them.
 */
public class PrivilegeGrantsImpl {
    private final RoleStore roleStore;

    public PrivilegeGrantsImpl(RoleStore roleStore) {
        this.roleStore = roleStore;
    }

    /**
     * Privileges granted to any of the roles; unknown roles grant nothing.
     */
    Collection<Privilege> privilegesOf(Collection<String> roleNames) {
        return roleNames.stream().flatMap(role -> roleStore.privileges(role).stream()).collect(Collectors.toList());
    }
}
