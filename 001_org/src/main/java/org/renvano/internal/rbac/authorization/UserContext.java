/*
 * Holds the acting user in a ThreadLocal. callAs installs it for one synchronous call and then
 * restores the one before, and the authorizer reads it through current().
 */
package org.renvano.internal.rbac.authorization;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * The user on whose behalf the current thread calls the authorizer: its name and the roles it was signed in with.
 */
public final class UserContext {
    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    private final String username;

    private final Set<String> roles;

    public UserContext(String username, Collection<String> roles) {
        this.username = username;
        // Copied into an immutable set, so later changes to the caller's collection leave the
        // user's roles as they were.
        this.roles = Set.copyOf(roles);
    }

    /**
     * Runs the call on behalf of the user (none: anonymous).
     */
    public static <T> T callAs(@Nullable UserContext user, Supplier<T> call) {
        UserContext previous = CURRENT.get();
        CURRENT.set(user);
        try {
            return call.get();
        } finally {
            // Restoring the previous value rather than clearing it lets callAs nest. An exception
            // from the call still restores it.
            CURRENT.set(previous);
        }
    }

    /**
     * The user of the current call, or {@code null}.
     */
    @Nullable
    static UserContext current() {
        return CURRENT.get();
    }

    public String username() {
        return username;
    }

    public Set<String> roles() {
        return roles;
    }
}
