/*
 * Builds and starts an UnboundID in-memory LDAP server holding a fixed tree of two people and
 * three groups, and produces the matching provider HOCON for a given port. start adds the base
 * entry, the two organizational units, the users and the groups, parents before children. Only
 * then does it start listening, so clients never see a partial tree. provider gives the snippet
 * that tests place under the security section, using the same DNs and the reader bind credentials
 * that start registers. main runs the directory on its own.
 */
package org.renvano.internal.security.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.net.InetAddress;

/**
 * An in-memory LDAP directory on the loopback address, for tries and tests. Under {@code dc=example,dc=com}: the
 * users {@code alice} (password {@code alicepw}, groups {@code admins} and {@code devs}) and {@code bob}
 * ({@code bobpw}, group {@code readers}) in {@code ou=people}, the groups in {@code ou=groups}, and the bind DN
 * {@code cn=reader,dc=example,dc=com} (password {@code readerpw}) for searches. Argument of {@link #main}: the port.
 */
public final class LdapTestDirectory {
    private LdapTestDirectory() {
    }

    public static void main(String[] args) throws Exception {
        // args[0] must parse as an integer port. 0 picks any free port, and the printed line then
        // shows which one.
        InMemoryDirectoryServer server = start(Integer.parseInt(args[0]));
        System.out.println("LDAP directory listening on ldap://localhost:" + server.getListenPort());
    }

    /** Starts the directory on the port (0: any free port). */
    public static InMemoryDirectoryServer start(int port) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // These bind credentials live only in the server config, not as an entry, and they match
        // bindDn and bindPassword in provider.
        config.addAdditionalBindCredentials("cn=reader,dc=example,dc=com", "readerpw");
        // Listens on the loopback address only. A null socket factory means plain LDAP without
        // TLS.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Parents must exist before their children are added: the base entry first, then the
        // units, then the people and the groups.
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        for (String user : new String[] {"alice", "bob"}) {
            // Each password is the user name followed by "pw"; for example, alice gets alicepw.
            server.add("dn: uid=" + user + ",ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: " + user,
                    "cn: " + user, "sn: " + user, "userPassword: " + user + "pw");
        }
        group(server, "admins", "alice");
        group(server, "devs", "alice");
        group(server, "readers", "bob");
        server.startListening();
        return server;
    }

    /** The LDAP provider of the node's security configuration for the directory on the port. */
    public static String provider(int port) {
        return "authentication.providers.ldap {\n"
                + "  type = ldap\n"
                + "  url = \"ldap://localhost:" + port + "\"\n"
                + "  bindDn = \"cn=reader,dc=example,dc=com\", bindPassword = readerpw\n"
                + "  userSearchBase = \"ou=people,dc=example,dc=com\", groupSearchBase = \"ou=groups,dc=example,dc=com\"\n"
                + "  roleMapping { admins.roles = [roleAdmin], readers.roles = [roleReader] }\n"
                + "}\n";
    }

    /**
     * Each group has a single member, named by the full DN of a person under ou=people.
     */
    private static void group(InMemoryDirectoryServer server, String name, String member) throws Exception {
        server.add("dn: cn=" + name + ",ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: " + name,
                "member: uid=" + member + ",ou=people,dc=example,dc=com");
    }
}
