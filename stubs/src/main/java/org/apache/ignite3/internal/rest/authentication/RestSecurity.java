/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.rest.authentication;

import io.micronaut.context.RuntimeBeanDefinition;
import io.micronaut.core.async.publisher.Publishers;
import io.micronaut.core.type.Argument;
import io.micronaut.http.HttpRequest;
import io.micronaut.security.authentication.Authentication;
import io.micronaut.security.authentication.AuthenticationRequest;
import io.micronaut.security.authentication.AuthenticationResponse;
import io.micronaut.security.authentication.provider.AuthenticationProvider;
import io.micronaut.security.authentication.provider.HttpRequestExecutorAuthenticationProvider;
import io.micronaut.security.rules.SecurityRule;
import io.micronaut.security.rules.SecurityRuleResult;
import java.util.Map;
import org.apache.ignite3.internal.security.authentication.Authenticator;
import org.apache.ignite3.internal.security.authentication.UserDetails;
import org.apache.ignite3.internal.security.authentication.UsernamePasswordRequest;
import org.apache.ignite3.internal.security.configuration.SecurityConfiguration;
import org.jetbrains.annotations.Nullable;
import org.reactivestreams.Publisher;

/**
 * Security of the REST server: signs HTTP Basic credentials in through the node's authentication, and lets a request
 * through when security is off or its user is signed in.
 */
public class RestSecurity implements HttpRequestExecutorAuthenticationProvider<Object>, SecurityRule<HttpRequest<?>> {
    private final Authenticator authenticator;

    private final SecurityConfiguration security;

    public RestSecurity(Authenticator authenticator, SecurityConfiguration security) {
        this.authenticator = authenticator;
        this.security = security;
    }

    /** This security as a bean of the REST server, with the type arguments Micronaut looks its providers up by. */
    public RuntimeBeanDefinition<RestSecurity> beanDefinition() {
        return RuntimeBeanDefinition.builder(RestSecurity.class, () -> this)
                .typeArguments(AuthenticationProvider.class, Argument.of(HttpRequest.class), Argument.STRING, Argument.STRING)
                .build();
    }

    @Override
    public AuthenticationResponse authenticate(@Nullable HttpRequest<Object> request,
            AuthenticationRequest<String, String> credentials) {
        UserDetails user = authenticator.authenticate(new UsernamePasswordRequest(credentials.getIdentity(), credentials.getSecret()));
        return user == null
                ? AuthenticationResponse.failure()
                : AuthenticationResponse.success(user.username(), user.roles(), Map.of("provider", user.providerName()));
    }

    @Override
    public Publisher<SecurityRuleResult> check(HttpRequest<?> request, @Nullable Authentication authentication) {
        // The request is not looked at, so every path gets the same rule. A refusal is REJECTED,
        // not UNKNOWN, so in Micronaut no later rule can let the request through.
        boolean allowed = !security.enabled().value() || authentication != null;
        return Publishers.just(allowed ? SecurityRuleResult.ALLOWED : SecurityRuleResult.REJECTED);
    }
}
