/*
 * Guards asynchronous operations by taking them as suppliers, so nothing runs until the privilege
 * check passes. The Action overload wraps the action in a Privilege and delegates to the general
 * method.
 */
package org.renvano.internal.rbac.authorization;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.renvano.internal.rbac.privileges.Action;
import org.renvano.internal.rbac.privileges.Privilege;

/**
 * Runs an operation only if the current user holds the privilege it needs.
 */
public interface Authorizer {
    /**
     * Checks the privilege of the current user, then runs the operation.
     *
     * @param privilege Privilege the operation needs.
     * @param operation Operation.
     * @return The operation's future, or a future failed with {@link AccessDeniedException}.
     */
    <T> CompletableFuture<T> authorizeThenCompose(Privilege privilege, Supplier<CompletableFuture<T>> operation);

    /**
     * Checks the action, on no object in particular, then runs the operation.
     */
    default <T> CompletableFuture<T> authorizeThenCompose(Action action, Supplier<CompletableFuture<T>> operation) {
        // The builder is given only the action, so the resulting privilege names no particular
        // object.
        return authorizeThenCompose(Privilege.builder().action(action).build(), operation);
    }

    /**
     * Turns the checks on or off; when off, every operation runs.
     */
    void enable(boolean enabled);
}
