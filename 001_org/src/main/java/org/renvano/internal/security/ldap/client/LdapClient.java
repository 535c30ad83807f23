/*
 * Signs in one user per call against the directory named by the provider configuration. It
 * connects according to the URL's scheme and binds with the service DN if one is set. It then
 * finds exactly one user entry by filter, collects the names of the groups that list that entry's
 * DN, and binds as the user with the password last. Every LDAP failure, including a wrong
 * password, surfaces as LDAPRuntimeException.
 */
package org.renvano.internal.security.ldap.client;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPRuntimeException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.renvano.internal.security.ldap.LdapUserContext;
import org.renvano.internal.security.ldap.configuration.LdapAuthenticationProviderView;

/**
 * Client of the LDAP directory of a provider: finds a user's entry and groups, then binds as the entry.
 */
public class LdapClient {
    private final LdapAuthenticationProviderView provider;

    public LdapClient(LdapAuthenticationProviderView provider) {
        this.provider = provider;
    }

    /**
     * Signs the user in with the password.
     *
     * @return The user and the names of its groups.
     * @throws LDAPRuntimeException If the user is not found, the password is wrong or the directory fails.
     */
    public LdapUserContext authenticate(String username, String password) {
        try {
            // The URL string is parsed on each call; a malformed URL throws LDAPException, which
            // is rethrown as LDAPRuntimeException below.
            LDAPURL url = new LDAPURL(provider.url());
            // The scheme test ignores case, so "LDAPS" also gets TLS through the JVM's default SSL
            // socket factory; any other scheme uses a plain socket.
            SocketFactory sockets = "ldaps".equalsIgnoreCase(url.getScheme())
                    ? SSLSocketFactory.getDefault()
                    : SocketFactory.getDefault();
            // try-with-resources closes the connection on every path, including each failure
            // below.
            try (LDAPConnection connection = new LDAPConnection(sockets, url.getHost(), url.getPort())) {
                // An empty bindDn, the schema default, leaves the searches anonymous; otherwise
                // they run as the service DN.
                if (!provider.bindDn().isEmpty()) {
                    connection.bind(provider.bindDn(), provider.bindPassword());
                }
                // Subtree search under userSearchBase; the username is escaped by filter before it
                // goes into the pattern.
                List<SearchResultEntry> users = connection.search(provider.userSearchBase(), SearchScope.SUB,
                        filter(provider.userSearchFilter(), username)).getSearchEntries();
                // Zero matches and more than one match both count as INVALID_CREDENTIALS, so an
                // ambiguous name never signs in as whichever entry came first.
                if (users.size() != 1) {
                    throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "User not found: " + username);
                }
                String userDn = users.get(0).getDN();
                List<String> groups = new ArrayList<>();
                // Groups are matched by the user's DN, and only groupNameAttribute is requested.
                // This runs before the user bind below, so the group search still uses the service
                // identity or anonymous access.
                for (SearchResultEntry group : connection.search(provider.groupSearchBase(), SearchScope.SUB,
                        filter(provider.groupSearchFilter(), userDn), provider.groupNameAttribute()).getSearchEntries()) {
                    // getAttributeValue gives one value of the attribute. A group entry without it
                    // is skipped rather than failing the sign-in.
                    String name = group.getAttributeValue(provider.groupNameAttribute());
                    if (name != null) {
                        groups.add(name);
                    }
                }
                // The password is checked last. A wrong password makes bind throw, so the groups
                // gathered above are never returned for it.
                connection.bind(userDn, password);
                return new LdapUserContext(username, groups);
            }
        } catch (LDAPException e) {
            // Checked LDAP errors from the URL, the binds and the searches leave as the unchecked
            // LDAPRuntimeException.
            throw new LDAPRuntimeException(e);
        }
    }

    private static String filter(String pattern, String value) {
        // Every "{0}" is replaced by the value escaped with Filter.encodeValue. For example,
        // pattern "(uid={0})" and name "a*b" give "(uid=a\2ab)", so the star matches only itself.
        return pattern.replace("{0}", Filter.encodeValue(value));
    }
}
