/*
 * Starts a node on a free port with an empty temporary configuration and checks that its HTTP
 * server answers, then stops it. It then checks that starting from a configuration file that does
 * not exist fails with a config I/O exception.
 */
package org.renvano.internal.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.typesafe.config.ConfigException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.Test;

class NodeMainTest {

    @Test
    void nodeStartsAndAnswersOverHttp() throws Exception {
        int port = TestNodes.freePort();
        NodeMain node = NodeMain.start(TestNodes.config("").toString(), String.valueOf(port));
        try {
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Any status at all proves the server is listening, and the test expects 404 for the
            // root path.
            assertEquals(404, response.statusCode());
        } finally {
            node.stop();
        }
        // This runs after stop, with the same port, so only the missing file can cause the
        // failure.
        assertThrows(ConfigException.IO.class, () -> NodeMain.start("does-not-exist.conf", String.valueOf(port)));
    }
}
