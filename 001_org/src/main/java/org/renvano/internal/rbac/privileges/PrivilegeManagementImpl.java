/*
 * Works out a user's privileges from the union of the roles it signed in with and the roles the
 * store assigns to its name. That set is then handed to PrivilegeGrantsImpl.
 */
package org.renvano.internal.rbac.privileges;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.renvano.internal.rbac.authorization.Authorizer;
import org.renvano.internal.rbac.authorization.UserContext;
import org.renvano.internal.rbac.roles.RoleStore;

/**
 * Privilege management over the roles of the role store.
 */
public class PrivilegeManagementImpl implements PrivilegeManagement {
    private final PrivilegeGrantsImpl privilegeGrants;

    private final RoleStore roleStore;

    /**
     * Constructor.
     *
     * @param privilegeGrants Privileges granted to roles.
     * @param roleStore Roles and their users.
     * @param authorizer Authorizer of changes to privileges (this version offers none).
     */
    public PrivilegeManagementImpl(PrivilegeGrantsImpl privilegeGrants, RoleStore roleStore, Authorizer authorizer) {
        this.privilegeGrants = privilegeGrants;
        this.roleStore = roleStore;
    }

    @Override
    public Collection<Privilege> privilegesOf(UserContext user) {
        // Copied into a HashSet so store roles can be added and a role found both ways is looked
        // up once. Signed in with {a} and assigned {a, b} gives {a, b}.
        Set<String> roles = new HashSet<>(user.roles());
        roles.addAll(roleStore.rolesOf(user.username()));
        return privilegeGrants.privilegesOf(roles);
    }
}
