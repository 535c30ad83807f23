/*
 * Wraps each role operation in the authorizer, so the store is touched only after the current user
 * is allowed READ_ROLE, CREATE_ROLE or DROP_ROLE. Store results come back as OperationResult
 * values. check turns anything but SUCCESS into a role exception, which fails the returned future.
 * Dropping can first revoke the role from all users through RoleAssignmentManagement.
 */
package org.renvano.internal.rbac.roles;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.rbac.assignments.RoleAssignmentManagement;
import org.renvano.internal.rbac.authorization.Authorizer;
import org.renvano.internal.rbac.privileges.Action;
import org.renvano.internal.rbac.roles.RoleStore.OperationResult;
import org.renvano.internal.rbac.roles.exception.RoleAlreadyExistsException;
import org.renvano.internal.rbac.roles.exception.RoleAssignedException;
import org.renvano.internal.rbac.roles.exception.RoleNotFoundException;

/**
 * Role management over a role store.
 */
public class RoleManagementImpl implements RoleManagement {
    private final RoleStore roleStore;

    private final RoleAssignmentManagement roleAssignmentManagement;

    private final Authorizer authorizer;

    /**
     * Constructor.
     *
     * @param roleStore Role store.
     * @param roleAssignmentManagement Assignments of roles to users.
     * @param authorizer Authorizer.
     */
    public RoleManagementImpl(RoleStore roleStore, RoleAssignmentManagement roleAssignmentManagement, Authorizer authorizer) {
        this.roleStore = roleStore;
        this.roleAssignmentManagement = roleAssignmentManagement;
        this.authorizer = authorizer;
    }

    @Override
    public CompletableFuture<Collection<Role>> findAllAsync() {
        // The store read sits inside the supplier, so a denied user never reaches it.
        return authorizer.authorizeThenCompose(Action.READ_ROLE, () -> CompletableFuture.completedFuture(roleStore.getAll()));
    }

    @Override
    public CompletableFuture<Role> findByNameAsync(String name) {
        return authorizer.authorizeThenCompose(Action.READ_ROLE, () -> CompletableFuture.completedFuture(roleStore.get(name)));
    }

    @Override
    public CompletableFuture<Void> createAsync(Role role) {
        // check throws inside thenAccept, so ROLE_EXISTS fails the returned future with
        // RoleAlreadyExistsException instead of throwing to the caller.
        return authorizer.authorizeThenCompose(Action.CREATE_ROLE, () -> roleStore.putIfNotExists(role)
                .thenAccept(res -> check(res, role.name())));
    }

    @Override
    public CompletableFuture<Void> dropAsync(String name, boolean revoke) {
        return authorizer.authorizeThenCompose(Action.DROP_ROLE, () -> {
            // Revocation must finish before removal, since removeIfExists refuses a role that
            // still has users.
            CompletableFuture<Void> revoked = revoke
                    ? roleAssignmentManagement.revokeFromAllUsersAsync(name)
                    : CompletableFutures.nullCompletedFuture();
            // Without revoke, a held role ends in RoleAssignedException, and a missing role ends
            // in RoleNotFoundException either way.
            return revoked.thenCompose(v -> roleStore.removeIfExists(name)).thenAccept(res -> check(res, name));
        });
    }

    /**
     * Maps a store result to the outcome of the operation.
     */
    public static void check(OperationResult result, String roleName) {
        switch (result) {
            case SUCCESS:
                return;
            case ROLE_EXISTS:
                throw new RoleAlreadyExistsException(roleName);
            case ROLE_NOT_FOUND:
                throw new RoleNotFoundException(roleName);
            case ROLE_ASSIGNED:
                throw new RoleAssignedException(roleName);
            default:
                // Reached only by an OperationResult constant with no case above.
                throw new IllegalStateException("Unexpected operation result: " + result);
        }
    }
}
