/*
 * Contract between role management, privilege checks and the storage of roles. Reads return plain
 * values. Changes return futures of an OperationResult, which callers map to exceptions.
 */
package org.renvano.internal.rbac.roles;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;
import org.renvano.internal.rbac.privileges.Privilege;

/**
 * Where roles, their privileges and their users are kept.
 */
public interface RoleStore {
    /**
     * Results of the store's changes.
     */
    enum OperationResult {
        SUCCESS,
        /**
         * Returned by putIfNotExists when the name is taken.
         */
        ROLE_EXISTS,
        /**
         * Returned by removeIfExists and revokeFromAll for an unknown name.
         */
        ROLE_NOT_FOUND,
        /**
         * Returned by removeIfExists while users still hold the role.
         */
        ROLE_ASSIGNED
    }

    Collection<Role> getAll();

    /**
     * The role of that name, or {@code null}.
     */
    @Nullable
    Role get(String name);

    /**
     * Privileges granted to the role; none for an unknown role.
     */
    Collection<Privilege> privileges(String roleName);

    /**
     * Names of the roles assigned to the user.
     */
    Collection<String> rolesOf(String username);

    /**
     * Adds the role unless one of its name exists.
     */
    CompletableFuture<OperationResult> putIfNotExists(Role role);

    /**
     * Removes the role if it exists and no user holds it.
     */
    CompletableFuture<OperationResult> removeIfExists(String name);

    /**
     * Revokes the role from all its users.
     */
    CompletableFuture<OperationResult> revokeFromAll(String name);
}
