/*
 * Starts a node whose security section comes from a template with security switched on or off,
 * then drives the role endpoints with requests that may carry HTTP Basic credentials. With
 * security on, the test goes from calls without credentials or with a wrong password (401), to a
 * user without privileges (403), to the admin's create, duplicate create, read, read of a missing
 * role and drop. It ends with the admin dropping its own role. With security off, the same
 * endpoints answer without any credentials. Each test picks a port and stores it in the field that
 * send reads, so the port must be set before the first request.
 */
package org.renvano.internal.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/** Roles over the running node's REST API, with HTTP Basic sign-in. */
class RoleManagementRestTest {
    /**
     * A template with one %s, for security.enabled. admin's password is plain and bob's is stored
     * BCRYPT-encoded. Only admin is in roleAdmin, whose four privileges cover reading, creating,
     * dropping and revoking roles, so bob holds none of them.
     */
    private static final String SECURITY = "security {\n"
            + "  enabled = %s\n"
            + "  authentication.providers.default.users {\n"
            + "    admin { password = adminpw }\n"
            + "    bob { password = \"$2y$12$04V3Tu0MEXrk6m0GsbhuR.z3qnxLeAA6i/WYIla7mBqIlbGk7evPe\", passwordEncoding = BCRYPT }\n"
            + "  }\n"
            + "  authorization.roles.roleAdmin {\n"
            + "    users = [admin]\n"
            + "    privileges { r.action = READ_ROLE, c.action = CREATE_ROLE, d.action = DROP_ROLE, v.action = REVOKE_ROLE }\n"
            + "  }\n"
            + "}\n";

    private static final String ROLES = "/management/v1/rbac/roles";

    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Set by each test before its first request, and send builds every URL from it.
     */
    private int port;

    @Test
    void rolesAreManagedBySignedInUsersWithPrivileges() throws Exception {
        port = TestNodes.freePort();
        NodeMain node = NodeMain.start(TestNodes.config(String.format(SECURITY, true)).toString(), String.valueOf(port));
        try {
            // No header and a wrong password both give 401. bob signs in but is refused with 403,
            // which keeps authentication apart from authorization.
            assertEquals(401, send("GET", ROLES, null, null).statusCode());
            assertEquals(401, send("GET", ROLES, "admin:wrong", null).statusCode());
            HttpResponse<String> refused = send("GET", ROLES, "bob:bobpw", null);
            assertEquals(403, refused.statusCode());
            assertTrue(refused.body().contains("User 'bob' lacks privilege READ_ROLE"), refused.body());

            // The first create of r2 succeeds. The second must answer with a body naming the
            // existing role, and its status is not checked.
            assertEquals(200, send("POST", ROLES, "admin:adminpw", "{\"roleName\":\"r2\"}").statusCode());
            assertTrue(send("POST", ROLES, "admin:adminpw", "{\"roleName\":\"r2\"}").body().contains("Role already exists: r2"));
            assertEquals("{\"roleName\":\"r2\"}", send("GET", ROLES + "/r2", "admin:adminpw", null).body());
            assertEquals(404, send("GET", ROLES + "/none", "admin:adminpw", null).statusCode());
            assertEquals(200, send("DELETE", ROLES + "/r2", "admin:adminpw", null).statusCode());

            // admin holds roleAdmin: it is dropped only with revoke, after which admin has no privileges left.
            HttpResponse<String> held = send("DELETE", ROLES + "/roleAdmin", "admin:adminpw", null);
            assertTrue(held.body().contains("Role is assigned to users"), held.body());
            // The refused drop left roleAdmin in place and r2 is already gone, so the list holds
            // roleAdmin alone.
            assertEquals("[{\"roleName\":\"roleAdmin\"}]", send("GET", ROLES, "admin:adminpw", null).body());
            assertEquals(200, send("DELETE", ROLES + "/roleAdmin?revoke=true", "admin:adminpw", null).statusCode());
            assertEquals(403, send("GET", ROLES, "admin:adminpw", null).statusCode());
        } finally {
            node.stop();
        }
    }

    @Test
    void withSecurityOffRequestsNeedNoCredentials() throws Exception {
        port = TestNodes.freePort();
        NodeMain node = NodeMain.start(TestNodes.config(String.format(SECURITY, false)).toString(), String.valueOf(port));
        try {
            assertEquals(200, send("POST", ROLES, null, "{\"roleName\":\"r2\"}").statusCode());
            // The configured roleAdmin comes first in the JSON array and the newly created r2
            // second.
            assertEquals("[{\"roleName\":\"roleAdmin\"},{\"roleName\":\"r2\"}]", send("GET", ROLES, null, null).body());
        } finally {
            node.stop();
        }
    }

    /**
     * Builds a request for any HTTP method. A null json sends no body, and null credentials leave
     * out the Authorization header, which is how the unauthenticated cases are made. credentials
     * has the form "user:password" and is UTF-8 encoded, then Base64 encoded; for example
     * "admin:adminpw" becomes the token after "Basic ".
     */
    private HttpResponse<String> send(String method, String path, String credentials, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .header("Content-Type", "application/json");
        if (credentials != null) {
            request.header("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
