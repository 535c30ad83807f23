/*
 * Starts the in-memory directory on a free port and loads a security configuration whose ldap
 * provider points at it. It then authenticates alice through LdapAuthenticator with a real
 * LdapClient. alice is in admins and devs: admins maps to roleAdmin and devs has no mapping, so
 * the expected roles are the mapped role plus the bare group name. A second test shows that a
 * request other than username and password is rejected before any client or configuration is used.
 */
package org.renvano.internal.security.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.typesafe.config.ConfigFactory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import java.util.List;
import java.util.Set;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.configuration.hocon.HoconConverter;
import org.apache.ignite3.internal.security.authentication.AuthenticationRequest;
import org.apache.ignite3.internal.security.authentication.UserDetails;
import org.apache.ignite3.internal.security.authentication.UsernamePasswordRequest;
import org.apache.ignite3.internal.security.configuration.SecurityConfiguration;
import org.apache.ignite3.internal.security.configuration.SecurityConfigurationModule;
import org.apache.ignite3.security.exception.UnsupportedAuthenticationTypeException;
import org.junit.jupiter.api.Test;
import org.renvano.internal.security.ldap.client.LdapClient;
import org.renvano.internal.security.ldap.configuration.LdapAuthenticationProviderView;

/** The LDAP provider against the in-memory directory. */
class LdapAuthenticatorTest {
    @Test
    void mappedGroupsGiveTheirRolesAndUnmappedGroupsTheirNames() throws Exception {
        // Port 0 lets the directory choose a free port, which getListenPort then reads back for
        // the provider URL.
        InMemoryDirectoryServer directory = LdapTestDirectory.start(0);
        try {
            ConfigurationRegistry registry = new ConfigurationRegistry(
                    List.of(new SecurityConfigurationModule(), new LdapConfigurationModule()));
            // The provider text is prefixed with "security." so that its path falls under the
            // security root.
            registry.initializeWith(HoconConverter.hoconSource(ConfigFactory.parseString(
                    "security." + LdapTestDirectory.provider(directory.getListenPort())).root()));
            // The cast relies on LdapConfigurationModule, registered above, to supply the ldap
            // provider type.
            var provider = (LdapAuthenticationProviderView) registry.getConfiguration(SecurityConfiguration.KEY)
                    .authentication().value().providers().get("ldap");

            UserDetails alice = new LdapAuthenticator(new LdapClient(provider), provider)
                    .authenticate(new UsernamePasswordRequest("alice", "alicepw"));
            assertEquals("alice", alice.username());
            assertEquals("ldap", alice.providerName());
            assertEquals(Set.of("roleAdmin", "devs"), alice.roles());
        } finally {
            // Closes existing connections too, and it runs even when an assertion fails.
            directory.shutDown(true);
        }
    }

    @Test
    void onlyUsernameAndPasswordRequestsAreSupported() {
        AuthenticationRequest<String, byte[]> token = new AuthenticationRequest<>() {
            @Override
            public String getIdentity() {
                return "alice";
            }

            @Override
            public byte[] getSecret() {
                return new byte[] {1};
            }
        };
        // Both constructor arguments are null, so the type check must come before any use of the
        // client or the configuration.
        assertThrows(UnsupportedAuthenticationTypeException.class, () -> new LdapAuthenticator(null, null).authenticate(token));
    }
}
