/*
 * Signs users in over REST against an in-memory LDAP directory and checks what each may do. The
 * node's security uses the directory's provider settings and defines two roles: roleAdmin may read
 * and create roles, roleReader may only read. Each request to the roles endpoint carries Basic
 * credentials, and only its status code is checked.
 */
package org.renvano.internal.node;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.renvano.internal.security.ldap.LdapTestDirectory;

/** REST sign-in through the LDAP provider, authorized by the roles of the user's groups. */
class LdapSignInTest {
    private static final String ROLES = "/management/v1/rbac/roles";

    private final HttpClient client = HttpClient.newHttpClient();

    private int port;

    @Test
    void directoryUsersAreSignedInAndAuthorizedByTheirMappedRoles() throws Exception {
        // The port the directory really listens on is read back with getListenPort.
        InMemoryDirectoryServer directory = LdapTestDirectory.start(0);
        // Kept in a field because send builds every request from it.
        port = TestNodes.freePort();
        NodeMain node = NodeMain.start(TestNodes.config("security {\n"
                + "  enabled = true\n"
                + LdapTestDirectory.provider(directory.getListenPort())
                + "  authorization.roles {\n"
                + "    roleAdmin.privileges { r.action = READ_ROLE, c.action = CREATE_ROLE }\n"
                + "    roleReader.privileges { r.action = READ_ROLE }\n"
                + "  }\n"
                + "}\n").toString(), String.valueOf(port));
        try {
            // alice may read and create, so her groups map to roleAdmin.
            assertEquals(200, send("GET", "alice:alicepw", null));
            assertEquals(200, send("POST", "alice:alicepw", "{\"roleName\":\"r2\"}"));
            assertEquals(200, send("GET", "bob:bobpw", null));
            // bob is signed in but may only read, so creating a role gives 403 rather than 401.
            assertEquals(403, send("POST", "bob:bobpw", "{\"roleName\":\"r3\"}"));
            // 401 means not signed in: once for a wrong password, and once for carol, whom the
            // node does not accept.
            assertEquals(401, send("GET", "alice:wrong", null));
            assertEquals(401, send("GET", "carol:carolpw", null));
        } finally {
            // The node stops before the directory it signs users in through.
            node.stop();
            directory.shutDown(true);
        }
    }

    private int send(String method, String credentials, String json) throws Exception {
        // Credentials are user:password in UTF-8, Base64-encoded after "Basic"; a null json sends
        // no body.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + ROLES))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json")
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .build();
        // The response body is discarded; only the status matters.
        return client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
