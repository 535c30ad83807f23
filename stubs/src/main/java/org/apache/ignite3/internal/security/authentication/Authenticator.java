/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.authentication;

import org.jetbrains.annotations.Nullable;

/** Signs a user in. */
public interface Authenticator {
    /** The signed-in user; null or an exception when the credentials are refused. */
    @Nullable
    UserDetails authenticate(AuthenticationRequest<?, ?> authenticationRequest);
}
