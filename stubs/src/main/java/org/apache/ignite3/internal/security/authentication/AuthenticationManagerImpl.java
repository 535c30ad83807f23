/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.security.authentication;

import java.util.Map;
import java.util.function.Function;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.security.configuration.AuthenticationProviderView;
import org.apache.ignite3.internal.security.configuration.SecurityConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * The node's sign-in: tries the providers of the security configuration in their order, each through an authenticator
 * made for it by the factory of its type, and returns the first user signed in.
 */
public class AuthenticationManagerImpl implements Authenticator {
    private static final IgniteLogger LOG = Loggers.forClass(AuthenticationManagerImpl.class);

    private final SecurityConfiguration security;

    private final Map<String, Function<AuthenticationProviderView, Authenticator>> factories;

    /** A manager over the configuration, with an authenticator factory for each provider type. */
    public AuthenticationManagerImpl(SecurityConfiguration security,
            Map<String, Function<AuthenticationProviderView, Authenticator>> factories) {
        this.security = security;
        this.factories = factories;
    }

    @Override
    public @Nullable UserDetails authenticate(AuthenticationRequest<?, ?> request) {
        for (AuthenticationProviderView provider : security.authentication().value().providers().stream().toList()) {
            Function<AuthenticationProviderView, Authenticator> factory = factories.get(provider.type());
            if (factory == null) {
                LOG.warn("No authenticator for provider {} of type {}", provider.name(), provider.type());
                continue;
            }
            try {
                UserDetails user = factory.apply(provider).authenticate(request);
                if (user != null) {
                    return user;
                }
            } catch (RuntimeException e) {
                LOG.debug("Provider {} refused the sign-in: {}", provider.name(), e.getMessage());
            }
        }
        return null;
    }
}
