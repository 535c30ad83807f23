/*
 * Thrown by RoleManagementImpl.check for ROLE_ASSIGNED, when a drop without revoke meets a role
 * that users still hold.
 */
package org.renvano.internal.rbac.roles.exception;

/**
 * Users hold the role, so it is not dropped unless revoked from them.
 */
public class RoleAssignedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RoleAssignedException(String roleName) {
        super("Role is assigned to users, revoke it first: " + roleName);
    }
}
