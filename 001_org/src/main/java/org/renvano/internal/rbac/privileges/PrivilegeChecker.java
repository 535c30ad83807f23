package org.renvano.internal.rbac.privileges;

import org.renvano.internal.rbac.authorization.UserContext;

/**
 * Tells whether a user holds a privilege.
 */
public interface PrivilegeChecker {
    /**
     * Checks the privilege of the user.
     *
     * @param user User and the roles it was signed in with.
     * @param privilege Privilege the user needs.
     * @return {@code true} if the user holds it.
     */
    boolean hasPrivilege(UserContext user, Privilege privilege);
}
