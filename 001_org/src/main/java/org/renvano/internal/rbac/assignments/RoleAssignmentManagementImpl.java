/*
 * Wraps each role assignment operation in an authorization check for the current user and turns
 * the store's result into success or failure of the returned future.
 */
package org.renvano.internal.rbac.assignments;

import java.util.concurrent.CompletableFuture;

import org.renvano.internal.rbac.authorization.Authorizer;
import org.renvano.internal.rbac.privileges.Action;
import org.renvano.internal.rbac.roles.RoleManagementImpl;
import org.renvano.internal.rbac.roles.RoleStore;
import org.renvano.internal.rbac.users.UserStore;

/**
 * Role assignment management over the role assignments.
 */
public class RoleAssignmentManagementImpl implements RoleAssignmentManagement {
    private final RoleAssignmentImpl roleAssignment;

    private final Authorizer authorizer;

    /**
     * Constructor.
     *
     * @param roleAssignment Role assignments.
     * @param userStore User store.
     * @param roleStore Role store.
     * @param authorizer Authorizer.
     */
    public RoleAssignmentManagementImpl(RoleAssignmentImpl roleAssignment, UserStore userStore, RoleStore roleStore,
            Authorizer authorizer) {
        this.roleAssignment = roleAssignment;
        this.authorizer = authorizer;
    }

    @Override
    public CompletableFuture<Void> revokeFromAllUsersAsync(String roleName) {
        // The revoke is passed as a supplier, so it runs only after the REVOKE_ROLE check passes;
        // when access is denied the future fails with AccessDeniedException. If
        // RoleManagementImpl.check throws for the result, the returned future completes
        // exceptionally with that exception.
        return authorizer.authorizeThenCompose(Action.REVOKE_ROLE, () -> roleAssignment.revokeFromAll(roleName)
                .thenAccept(res -> RoleManagementImpl.check(res, roleName)));
    }
}
