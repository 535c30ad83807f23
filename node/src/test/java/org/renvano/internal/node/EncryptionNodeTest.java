/*
 * Starts full nodes from encryption settings to check two things. First, the node's
 * EncryptionManagerImpl wraps and unwraps a data key with a secret-phrase provider and with a
 * key-store provider. Second, settings a validator refuses stop the start with
 * ConfigurationValidationException. Every node takes a free port and is stopped in finally;
 * refused starts return no node.
 */
package org.renvano.internal.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;
import org.apache.ignite3.configuration.ConfigurationValidationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.internal.encryption.EncryptionManagerImpl;
import org.renvano.internal.encryption.TestKeyStores;
import org.renvano.internal.encryption.provider.DataEncryptionKey;

class EncryptionNodeTest {
    /**
     * A valid setting with one secret-phrase provider, used for the round trip and for the JVM
     * without the cipher.
     */
    private static final String SECRET = "encryption { enabled = true, activeProvider = p1, "
            + "providers.p1 { type = secret, secret = \"a long secret phrase\" } }";

    @TempDir
    Path dir;

    @Test
    void dataKeysAreWrappedAndUnwrappedByTheNodesManager() throws Exception {
        Path keyStore = TestKeyStores.keyStore(dir, "changeit", "k1");
        String keyStoreConfig = "encryption { enabled = true, activeProvider = ks, providers.ks { type = keystore, "
                + "path = \"" + keyStore + "\", password = changeit, alias = k1 } }";
        DataEncryptionKey key = new DataEncryptionKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});

        // A new node for each setting, so the second round trip starts from a fresh manager.
        for (String config : List.of(SECRET, keyStoreConfig)) {
            NodeMain node = NodeMain.start(TestNodes.config(config).toString(), String.valueOf(TestNodes.freePort()));
            try {
                EncryptionManagerImpl manager = node.component(EncryptionManagerImpl.class);
                assertTrue(manager.encryptionEnabled());
                byte[] wrapped = manager.encryptDataKey(key);
                assertEquals(key, manager.decryptDataKey(wrapped));
            } finally {
                node.stop();
            }
        }
    }

    @Test
    void theNodeRefusesEncryptionSettingsThatAValidatorRefuses() throws Exception {
        String phrase = "providers.p1 { type = secret, secret = \"a long secret phrase\" }";
        // A blank name is refused, while the " p1" of the manager test is trimmed to a provider
        // name.
        assertRefused("encryption { enabled = true, activeProvider = \" \", " + phrase + " }",
                "[encryption.activeProvider, Active provider value must not be blank.]");
        // Two issues: the providers check names the provider lower-cased, the active-provider
        // check names it as written.
        assertRefused("encryption { enabled = true, activeProvider = P2, " + phrase + " }",
                "[encryption.providers, Provider \"p2\" is not present in the provider configuration]",
                "[encryption.activeProvider, Provider \"P2\" is not present in the provider configuration]");
        // With encryption off, only the providers check reports the missing p2.
        assertRefused("encryption { enabled = false, activeProvider = p2, " + phrase + " }",
                "[encryption.providers, Provider \"p2\" is not present in the provider configuration]");
        assertRefused("encryption { enabled = true, providers {} }",
                "[encryption.providers, At least one provider is required.]");
        // short has five characters, under the minimum of 8.
        assertRefused("encryption { providers.p1 { type = secret, secret = short } }",
                "[encryption.providers.p1.secret, 'encryption.providers.p1.secret' must hold at least 8 characters]");
        assertRefused("encryption { providers.ks { type = keystore, path = \"" + dir.resolve("none.p12") + "\" } }",
                "[encryption.providers.ks.path, File \"" + dir.resolve("none.p12") + "\" does not exist]");

        // A JVM without the cipher that wraps data keys.
        Provider[] providers = Security.getProviders();
        // The zero-based position of SunJCE, saved to put it back where it was.
        int position = Arrays.asList(providers).indexOf(Security.getProvider("SunJCE"));
        Security.removeProvider("SunJCE");
        try {
            // With SunJCE gone the JVM lacks the cipher, and the issue is reported on
            // encryption.enabled.
            assertRefused(SECRET, "[encryption.enabled, Encryption is not supported: this JVM has no AES/CBC/PKCS5Padding cipher]");
        } finally {
            // insertProviderAt counts from 1, hence position + 1; restoring the order keeps later
            // tests on the same providers.
            Security.insertProviderAt(providers[position], position + 1);
        }
    }

    private static void assertRefused(String config, String... issues) {
        // The message lists the issues in the order given, joined by ", ", and must match exactly.
        ConfigurationValidationException e = assertThrows(ConfigurationValidationException.class,
                () -> NodeMain.start(TestNodes.config(config).toString(), String.valueOf(TestNodes.freePort())));
        assertEquals("Validation did not pass for keys: " + String.join(", ", issues), e.getMessage());
    }
}
