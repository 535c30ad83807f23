/*
 * Storage contract for users. Reads complete with a user, null or a collection. Changes complete
 * with an OperationResult instead of failing for an existing or missing name.
 */
package org.renvano.internal.rbac.users;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Where users are kept.
 */
public interface UserStore {
    /**
     * Results of the store's changes.
     */
    enum OperationResult {
        SUCCESS,
        /**
         * Returned by putIfNotExists when the name is taken.
         */
        USER_EXISTS,
        /**
         * Returned by removeIfExists and updateIfExists for an unknown name.
         */
        USER_NOT_FOUND
    }

    /**
     * Adds the user unless one of its name exists.
     */
    CompletableFuture<OperationResult> putIfNotExists(String username, User user);

    /**
     * Removes the user if it exists.
     */
    CompletableFuture<OperationResult> removeIfExists(String username);

    /**
     * Replaces the user, if it exists, with the function's result.
     */
    CompletableFuture<OperationResult> updateIfExists(String username, Function<User, User> update);

    /**
     * The user of that name, or {@code null}.
     */
    CompletableFuture<User> get(String username);

    CompletableFuture<Collection<User>> getAll();
}
