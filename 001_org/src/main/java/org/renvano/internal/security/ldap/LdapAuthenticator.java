/*
 * Authenticates username/password requests against LDAP through LdapClient and turns the returned
 * user context into UserDetails. Each LDAP group of the user is translated into roles through the
 * provider's role mapping, which is keyed by group name. A group without a mapping becomes a role
 * of the same name. The resulting UserDetails carries the username, the provider name from
 * configuration and the deduplicated role set.
 */
package org.renvano.internal.security.ldap;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ignite3.internal.security.authentication.AuthenticationRequest;
import org.apache.ignite3.internal.security.authentication.Authenticator;
import org.apache.ignite3.internal.security.authentication.UserDetails;
import org.apache.ignite3.internal.security.authentication.UsernamePasswordRequest;
import org.apache.ignite3.security.exception.UnsupportedAuthenticationTypeException;
import org.renvano.internal.security.ldap.client.LdapClient;
import org.renvano.internal.security.ldap.configuration.LdapAuthenticationProviderView;
import org.renvano.internal.security.ldap.configuration.LdapRoleMappingView;

/**
 * LDAP user authenticator.
 */
public class LdapAuthenticator implements Authenticator {
    private final LdapClient client;
    private final LdapAuthenticationProviderView ldapAuthenticationProviderView;

    public LdapAuthenticator(LdapClient client, LdapAuthenticationProviderView ldapAuthenticationProviderView) {
        this.client = client;
        this.ldapAuthenticationProviderView = ldapAuthenticationProviderView;
    }

    @Override
    public UserDetails authenticate(AuthenticationRequest<?, ?> authenticationRequest) {
        // Any other request type is rejected with an exception naming its runtime class, before
        // LDAP is contacted.
        if (!(authenticationRequest instanceof UsernamePasswordRequest)) {
            throw new UnsupportedAuthenticationTypeException(
                    "Unsupported authentication type: " + authenticationRequest.getClass().getName()
            );
        }

        // Identity and secret are cast to String, so the request must carry strings in both.
        LdapUserContext userContext = client.authenticate(
                (String) authenticationRequest.getIdentity(),
                (String) authenticationRequest.getSecret()
        );

        return mapUserContextToUserDetails(userContext);
    }

    private UserDetails mapUserContextToUserDetails(LdapUserContext userContext) {
        // Collecting into a Set removes duplicates. For example, groups dev and ops both mapped to
        // reader, plus the unmapped group qa, give the set {reader, qa}.
        Set<String> roles = userContext.getGroups().stream()
                .flatMap(group -> {
                    LdapRoleMappingView roleMapping = ldapAuthenticationProviderView.roleMapping().get(group);
                    if (roleMapping == null) {
                        return Stream.of(group);
                    }
                    return Stream.of(roleMapping.roles());
                })
                .collect(Collectors.toSet());

        return new UserDetails(
                userContext.username(),
                ldapAuthenticationProviderView.name(),
                roles
        );
    }
}
