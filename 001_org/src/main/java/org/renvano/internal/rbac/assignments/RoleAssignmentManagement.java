package org.renvano.internal.rbac.assignments;

import java.util.concurrent.CompletableFuture;

/**
 * Assignments of roles to users: each operation is authorized for the current user.
 */
public interface RoleAssignmentManagement {
    /**
     * Revokes the role from every user that holds it.
     *
     * @param roleName Role.
     * @return Future that completes when the role is revoked, or fails if there is no such role.
     */
    CompletableFuture<Void> revokeFromAllUsersAsync(String roleName);
}
