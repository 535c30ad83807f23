package org.renvano.internal.rbac.users;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * User management: each operation is authorized for the current user.
 */
public interface UserManagement {
    /**
     * Creates a user; a plain password is stored encoded with the default encoding.
     */
    CompletableFuture<Void> createAsync(User user);

    /**
     * Drops a user.
     */
    CompletableFuture<Void> dropByUsernameAsync(String username);

    /**
     * The user of that name; fails if there is none.
     */
    CompletableFuture<User> findByUsernameAsync(String username);

    /**
     * All users.
     */
    CompletableFuture<Collection<User>> findAllAsync();

    /**
     * Replaces the password of a user; the name cannot change.
     */
    CompletableFuture<Void> updateAsync(String username, User newUser);
}
