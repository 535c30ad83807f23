/*
 * Thrown by RoleManagementImpl.check for ROLE_EXISTS; the message ends with the role name.
 */
package org.renvano.internal.rbac.roles.exception;

/**
 * A role of that name exists already.
 */
public class RoleAlreadyExistsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RoleAlreadyExistsException(String roleName) {
        super("Role already exists: " + roleName);
    }
}
