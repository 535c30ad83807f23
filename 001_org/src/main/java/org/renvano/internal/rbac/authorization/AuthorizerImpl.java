/*
 * Gates each operation on the user bound to the calling thread. When enabled, it reads
 * UserContext.current() and asks the privilege checker. It logs a success or failure event, then
 * either fails the future with AccessDeniedException or runs the operation. When disabled,
 * operations run unchecked and nothing is logged. init must have handed over the checker before
 * enable(true), because the check calls it directly.
 */
package org.renvano.internal.rbac.authorization;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.ignite3.internal.eventlog.api.Event;
import org.apache.ignite3.internal.eventlog.api.EventLog;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.eventlog.api.RenvaNoEventType;
import org.renvano.internal.rbac.privileges.Privilege;
import org.renvano.internal.rbac.privileges.PrivilegeChecker;

/**
 * Authorizer that asks the privilege checker and writes each decision to the event log.
 */
public class AuthorizerImpl implements Authorizer {
    private final EventLog eventLog;

    /**
     * Set after construction by init. Volatile, so a thread that authorizes sees a checker and
     * flag that another thread set.
     */
    private volatile PrivilegeChecker privilegeChecker;

    /**
     * Starts false, so every operation runs unchecked until enable(true) is called.
     */
    private volatile boolean enabled;

    public AuthorizerImpl(EventLog eventLog) {
        this.eventLog = eventLog;
    }

    /**
     * Hands over the privilege checker, which is built after the authorizer.
     */
    public void init(PrivilegeChecker privilegeChecker) {
        this.privilegeChecker = privilegeChecker;
    }

    @Override
    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public <T> CompletableFuture<T> authorizeThenCompose(Privilege privilege, Supplier<CompletableFuture<T>> operation) {
        if (!enabled) {
            return compose(operation);
        }
        UserContext user = UserContext.current();
        // An anonymous caller, with no UserContext on this thread, is denied without asking the
        // checker.
        boolean allowed = user != null && privilegeChecker.hasPrivilege(user, privilege);
        RenvaNoEventType type = allowed ? RenvaNoEventType.USER_AUTHORIZATION_SUCCESS : RenvaNoEventType.USER_AUTHORIZATION_FAILURE;
        // Both outcomes are logged, with a null user name for anonymous callers. On denial the
        // operation supplier is never called.
        eventLog.log(new Event(type.name(), user == null ? null : user.username(), Map.of("privilege", privilege.toString())));
        if (!allowed) {
            return CompletableFuture.failedFuture(new AccessDeniedException(user == null
                    ? "Anonymous user lacks privilege " + privilege
                    : "User '" + user.username() + "' lacks privilege " + privilege));
        }
        return compose(operation);
    }

    /** Runs the operation in this thread; an exception it throws fails the returned future. */
    private static <T> CompletableFuture<T> compose(Supplier<CompletableFuture<T>> operation) {
        // The operation starts on the calling thread, so it still sees the UserContext that callAs
        // installed.
        return CompletableFutures.<Void>nullCompletedFuture().thenCompose(v -> operation.get());
    }
}
