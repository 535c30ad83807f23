/*
 * Mixin for REST controllers. secured reads the current authentication from securityService and
 * runs the call with a UserContext built from it. When the call's future fails because a privilege
 * was refused, that failure becomes an HTTP 403 error; any other failure is passed on as it came.
 */
package org.renvano.internal.rest;

import io.micronaut.http.HttpStatus;
import io.micronaut.http.exceptions.HttpStatusException;
import io.micronaut.security.authentication.Authentication;
import io.micronaut.security.utils.SecurityService;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.ignite3.internal.util.ExceptionUtils;
import org.renvano.internal.rbac.authorization.AccessDeniedException;
import org.renvano.internal.rbac.authorization.UserContext;

/**
 * A REST controller whose calls run on behalf of the user that the security service names.
 */
public interface SecurityContextAware {
    /**
     * The security service of the REST server.
     */
    SecurityService securityService();

    /**
     * Runs the call on behalf of the signed-in user (none when security is off and no credentials came). A refusal
     * for lack of privilege becomes 403 Forbidden with its message.
     */
    default <T> CompletableFuture<T> secured(Supplier<CompletableFuture<T>> call) {
        // Having no authentication is not an error: the user is null and callAs runs the call with
        // no user.
        Authentication authentication = securityService().getAuthentication().orElse(null);
        // Only the name and the roles go into UserContext; other attributes of the authentication
        // are dropped.
        UserContext user = authentication == null ? null : new UserContext(authentication.getName(), authentication.getRoles());
        return UserContext.callAs(user, call).exceptionallyCompose(e -> {
            // The failure may arrive wrapped, for example in CompletionException, so the cause is
            // unwrapped before the type test. Any other failure is re-failed as the original e,
            // with its wrapper kept.
            Throwable cause = ExceptionUtils.unwrapCause(e);
            return CompletableFuture.failedFuture(cause instanceof AccessDeniedException
                    ? new HttpStatusException(HttpStatus.FORBIDDEN, cause.getMessage())
                    : e);
        });
    }
}
