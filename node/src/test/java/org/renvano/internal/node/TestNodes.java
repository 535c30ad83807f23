/*
 * Helpers for tests that start nodes: one picks a free TCP port, and one writes HOCON text to a
 * temporary file that is deleted when the JVM exits.
 */
package org.renvano.internal.node;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Node configuration files for tests. */
public final class TestNodes {
    private TestNodes() {
    }

    /** Finds a free port on this machine. */
    public static int freePort() throws IOException {
        // Port 0 asks the OS for any free port. The socket is closed on return, which releases the
        // port for the node to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Writes the HOCON text to a temporary configuration file. */
    public static Path config(String hocon) {
        try {
            Path file = Files.createTempFile("node", ".conf");
            Files.writeString(file, hocon);
            file.toFile().deleteOnExit();
            return file;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
