package org.renvano.internal.rbac.privileges;

import java.util.Collection;

import org.renvano.internal.rbac.authorization.UserContext;

/**
 * Privileges granted to roles.
 */
public interface PrivilegeManagement {
    /**
     * Privileges of a user: those granted to the roles it was signed in with and to the roles assigned to it.
     *
     * @param user User.
     * @return Privileges.
     */
    Collection<Privilege> privilegesOf(UserContext user);
}
