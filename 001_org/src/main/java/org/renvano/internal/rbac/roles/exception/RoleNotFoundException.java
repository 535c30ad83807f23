/*
 * Thrown by RoleManagementImpl.check for ROLE_NOT_FOUND; unchecked, so it travels inside failed
 * futures.
 */
package org.renvano.internal.rbac.roles.exception;

/**
 * No role of that name exists.
 */
public class RoleNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RoleNotFoundException(String roleName) {
        super("Role not found: " + roleName);
    }
}
