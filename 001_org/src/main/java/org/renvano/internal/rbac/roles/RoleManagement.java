package org.renvano.internal.rbac.roles;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * Role management: each operation is authorized for the current user.
 */
public interface RoleManagement {
    /**
     * All roles.
     */
    CompletableFuture<Collection<Role>> findAllAsync();

    /**
     * The role of that name; {@code null} if there is none.
     */
    CompletableFuture<Role> findByNameAsync(String name);

    /**
     * Creates a role; fails with {@link org.renvano.internal.rbac.roles.exception.RoleAlreadyExistsException} if
     * one of its name exists.
     */
    CompletableFuture<Void> createAsync(Role role);

    /**
     * Drops a role. A role that users hold is dropped only with {@code revoke}, which revokes it from them first.
     */
    CompletableFuture<Void> dropAsync(String name, boolean revoke);
}
