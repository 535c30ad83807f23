/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.authentication.basic;

import java.util.Set;
import org.apache.ignite3.internal.security.authentication.AuthenticationRequest;
import org.apache.ignite3.internal.security.authentication.Authenticator;
import org.apache.ignite3.internal.security.authentication.UserDetails;
import org.apache.ignite3.internal.security.authentication.UsernamePasswordRequest;
import org.apache.ignite3.internal.security.configuration.BasicAuthenticationProviderView;
import org.apache.ignite3.internal.security.configuration.BasicUserView;
import org.apache.ignite3.security.exception.UnsupportedAuthenticationTypeException;
import org.jetbrains.annotations.Nullable;

/** Signs in a user of a basic provider whose password matches the stored one. */
public class BasicAuthenticator implements Authenticator {
    /** Matches a raw password with a stored one in its encoding. */
    @FunctionalInterface
    public interface PasswordMatcher {
        boolean match(String encoding, String rawPassword, String storedPassword);
    }

    private final BasicAuthenticationProviderView provider;

    private final PasswordMatcher passwordMatcher;

    public BasicAuthenticator(BasicAuthenticationProviderView provider, PasswordMatcher passwordMatcher) {
        this.provider = provider;
        this.passwordMatcher = passwordMatcher;
    }

    @Override
    public @Nullable UserDetails authenticate(AuthenticationRequest<?, ?> request) {
        if (!(request instanceof UsernamePasswordRequest)) {
            throw new UnsupportedAuthenticationTypeException("Unsupported authentication type: " + request.getClass().getName());
        }
        BasicUserView user = provider.users().get((String) request.getIdentity());
        if (user == null || !passwordMatcher.match(user.passwordEncoding(), (String) request.getSecret(), user.password())) {
            return null;
        }
        return new UserDetails(user.username(), provider.name(), Set.of());
    }
}
