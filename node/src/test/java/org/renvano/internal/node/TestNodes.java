package org.renvano.internal.node;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Node configuration files for tests. */
final class TestNodes {
    private TestNodes() {
    }

    /** Writes the HOCON text to a temporary configuration file. */
    static Path config(String hocon) {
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
