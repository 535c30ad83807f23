/*
 * Carries out role assignment operations by delegating to the role store, which keeps each role
 * together with its users.
 */
package org.renvano.internal.rbac.assignments;

import java.util.concurrent.CompletableFuture;

import org.renvano.internal.rbac.roles.RoleStore;
import org.renvano.internal.rbac.roles.RoleStore.OperationResult;
import org.renvano.internal.rbac.users.UserStore;

/**
 * Assignments of roles to users, kept with the roles in the role store.
 */
public class RoleAssignmentImpl {
    private final RoleStore roleStore;

    /**
     * Constructor.
     *
     * @param userStore Users (assignments name users, whether the user store holds them or another provider).
     * @param roleStore Roles with their users.
     */
    public RoleAssignmentImpl(UserStore userStore, RoleStore roleStore) {
        this.roleStore = roleStore;
    }

    /**
     * Package-private; returns the store's future unchanged, leaving authorization and the
     * checking of the result to the caller.
     */
    CompletableFuture<OperationResult> revokeFromAll(String roleName) {
        return roleStore.revokeFromAll(roleName);
    }
}
