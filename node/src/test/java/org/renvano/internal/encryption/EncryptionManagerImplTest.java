/*
 * Tests that the encryption manager wraps a data key with the provider active at that moment, and
 * unwraps it with the provider that wrapped it whatever is active later. Each test gets a new
 * registry, manager and failure flag. The manager reads its settings from the registry, so the
 * tests drive it only through initializeWith and change. The setup writes a key store with aliases
 * k1 and k2, starts the manager before any configuration is given, and counts
 * KEY_ENCRYPTION_KEY_CHANGED events.
 */
package org.renvano.internal.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.configuration.hocon.HoconConverter;
import org.apache.ignite3.internal.configuration.tree.ConfigurationSource;
import org.apache.ignite3.internal.failure.FailureProcessor;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.internal.encryption.configuration.EncryptionConfiguration;
import org.renvano.internal.encryption.event.EncryptionEvent;
import org.renvano.internal.encryption.provider.DataEncryptionKey;

class EncryptionManagerImplTest {
    private static final DataEncryptionKey KEY = new DataEncryptionKey(new byte[] {7, 7, 7, 7, 7, 7, 7, 7});

    @TempDir
    Path dir;

    private final ConfigurationRegistry registry = new ConfigurationRegistry(List.of(new EncryptionConfigurationModule()));

    /**
     * Set by the failure processor's handler; the second test reads it to see whether a failed
     * configuration was reported.
     */
    private final AtomicBoolean failed = new AtomicBoolean();

    private final EncryptionManagerImpl manager = new EncryptionManagerImpl(
            registry.getConfiguration(EncryptionConfiguration.KEY), new FailureProcessor(() -> failed.set(true)));

    private final AtomicInteger keyChanges = new AtomicInteger();

    private String keyStore;

    @BeforeEach
    void start() throws Exception {
        // The path is quoted so HOCON reads it as one string.
        keyStore = "type = keystore, path = \"" + TestKeyStores.keyStore(dir, "changeit", "k1", "k2") + "\"";
        manager.startAsync(new ComponentContext()).join();
        manager.listen(EncryptionEvent.KEY_ENCRYPTION_KEY_CHANGED, p -> {
            keyChanges.incrementAndGet();
            return CompletableFutures.falseCompletedFuture();
        });
    }

    private static ConfigurationSource hocon(String hocon) {
        return HoconConverter.hoconSource(ConfigFactory.parseString(hocon).root());
    }

    @Test
    void aDataKeyIsUnwrappedByTheProviderThatWrappedIt() {
        // The active name is " p1" and the provider is declared as P1, yet the test expects them
        // to match. The error message at the end names the provider p1, so names are compared
        // trimmed and lower-cased.
        registry.initializeWith(hocon("encryption { enabled = true, activeProvider = \" p1\", providers { "
                + "P1 { type = secret, secret = \"a long secret phrase\" }, ks { " + keyStore + ", password = changeit, alias = k1 } } }"));
        byte[] byPhrase = manager.encryptDataKey(KEY);

        // Joined before the next wrap, which must use ks.
        registry.change(hocon("encryption.activeProvider = ks")).join();
        byte[] byK1 = manager.encryptDataKey(KEY);
        // k1 stays in the key store, so byK1 must still unwrap after the alias moves to k2.
        registry.change(hocon("encryption.providers.ks.alias = k2")).join();

        assertEquals(KEY, manager.decryptDataKey(byPhrase));
        assertEquals(KEY, manager.decryptDataKey(byK1));
        assertEquals(KEY, manager.decryptDataKey(manager.encryptDataKey(KEY)));

        // The phrase of a provider that is not the active one is no change of the active key.
        registry.change(hocon("encryption.providers.P1.secret = \"another long phrase\"")).join();
        // Three key changes: the first configuration, the switch to ks and the move to k2.
        assertEquals(3, keyChanges.get());

        // Deleting P1 leaves byPhrase with no provider to unwrap it, while byK1 still unwraps
        // through ks.
        registry.getConfiguration(EncryptionConfiguration.KEY).change(c -> c.changeProviders(list -> list.delete("P1"))).join();
        KeyProviderNotFoundException e = assertThrows(KeyProviderNotFoundException.class, () -> manager.decryptDataKey(byPhrase));
        assertTrue(e.getMessage().contains("Key provider \"p1\" is not present"), e.getMessage());
        assertEquals(KEY, manager.decryptDataKey(byK1));
    }

    @Test
    void aWrongKeyStorePasswordFailsTheFirstConfigurationAndKeepsLaterSettings() {
        String wrong = "encryption { enabled = true, activeProvider = ks, providers.ks { " + keyStore + ", password = wrong, alias = k1 } }";
        assertThrows(IgniteInternalException.class, () -> registry.initializeWith(hocon(wrong)));
        assertTrue(failed.get());

        failed.set(false);
        registry.initializeWith(hocon(wrong.replace("wrong", "changeit")));
        byte[] wrapped = manager.encryptDataKey(KEY);
        registry.change(hocon("encryption.providers.ks.password = wrong")).join();
        assertEquals(KEY, manager.decryptDataKey(wrapped));
        assertEquals(KEY, manager.decryptDataKey(manager.encryptDataKey(KEY)));
        assertFalse(failed.get());
    }
}
