/*
 * Writes PKCS12 key store files of AES secret keys, for tests that configure a key-store
 * encryption provider.
 */
package org.renvano.internal.encryption;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.crypto.KeyGenerator;

/** Key store files for tests, as keytool makes them. */
public final class TestKeyStores {
    private TestKeyStores() {
    }

    /** Writes a PKCS12 key store with a new 256-bit AES key under each alias. */
    public static Path keyStore(Path dir, String password, String... aliases) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading from a null stream makes an empty store; a KeyStore must be loaded before
        // entries are set.
        keyStore.load(null, null);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        for (String alias : aliases) {
            // Each alias gets a different random key, protected by the store's password.
            keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(generator.generateKey()),
                    new KeyStore.PasswordProtection(password.toCharArray()));
        }
        // The file name is fixed, so a second call in the same directory overwrites the first
        // store.
        Path file = dir.resolve("keys.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
        return file;
    }
}
