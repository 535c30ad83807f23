/*
 * Checks that encryption settings survive node restarts through the vault and stop applying once
 * cluster management has been stopped. Each Node builds fresh configuration, encryption manager
 * and cluster management components but shares the test's single VaultManager, the storage that
 * outlives a restart here. The log storage records whether encryption was already enabled when it
 * started, showing that settings are in place before logs open. The three starts run in order:
 * with an initial configuration, without one, then after stopping the second node's cluster
 * management.
 */
package org.renvano.internal.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import org.apache.ignite3.internal.cluster.management.ClusterManagementGroupManager;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.configuration.hocon.HoconConverter;
import org.apache.ignite3.internal.failure.FailureProcessor;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.raft.storage.LogStorageFactory;
import org.apache.ignite3.internal.vault.VaultManager;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.Test;
import org.renvano.internal.encryption.configuration.EncryptionConfiguration;
import org.renvano.internal.encryption.provider.DataEncryptionKey;

class EncryptionConfigurationVaultTest {
    /**
     * Fixed data key that the first node wraps and the second must unwrap unchanged.
     */
    private static final DataEncryptionKey KEY = new DataEncryptionKey(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});

    /**
     * One vault for every Node instance, so what one node stores is seen by the next.
     */
    private final VaultManager vault = new VaultManager();

    @Test
    void theEncryptionSettingsComeFromTheInitialConfigurationThenFromTheVaultUntilTheGroupIsDestroyed() {
        Node first = new Node(ConfigFactory.parseString("encryption { enabled = true, activeProvider = p1, "
                + "providers.p1 { type = secret, secret = \"a long secret phrase\" } }").root());
        // Encryption was already enabled, from the initial configuration, when log storage
        // started.
        assertTrue(first.enabledAtLogStart);
        byte[] wrapped = first.manager.encryptDataKey(KEY);
        // A later change adds provider p2; the second node must see it, showing the vault keeps
        // changes made after start and not only the initial file.
        first.registry.change(HoconConverter.hoconSource(ConfigFactory.parseString(
                "encryption.providers.p2 { type = secret, secret = \"another long phrase\" }").root())).join();

        // The node is killed and starts again: no initial configuration, the vault holds the latest settings.
        Node second = new Node(null);
        assertTrue(second.enabledAtLogStart);
        assertEquals(Set.of("p1", "p2"), second.manager.providers().keySet());
        // The restored provider p1 unwraps the key that was wrapped before the restart.
        assertEquals(KEY, second.manager.decryptDataKey(wrapped));

        // Stopping cluster management must also stop log storage, as the next assertion requires.
        second.cmg.stopAsync(new ComponentContext()).join();
        assertFalse(second.logsStarted);

        // A node started after that opens its logs with encryption disabled, so the stored
        // settings no longer apply.
        Node third = new Node(null);
        assertTrue(third.logsStarted);
        assertFalse(third.manager.encryptionEnabled());
    }

    /** The encryption components of a node, joined as the node's start joins them. */
    private final class Node {
        /**
         * Each node gets its own registry and manager; only the vault carries over between nodes.
         */
        final ConfigurationRegistry registry = new ConfigurationRegistry(List.of(new EncryptionConfigurationModule()));

        final EncryptionManagerImpl manager = new EncryptionManagerImpl(
                registry.getConfiguration(EncryptionConfiguration.KEY), new FailureProcessor(() -> { }));

        final ClusterManagementGroupManager cmg;

        /**
         * Encryption state seen at the moment log storage started.
         */
        boolean enabledAtLogStart;

        boolean logsStarted;

        Node(@Nullable ConfigObject nodeConfigFile) {
            cmg = new ClusterManagementGroupManager(registry, nodeConfigFile);
            // Log storage hooks record the encryption state on start and clear logsStarted on
            // stop, delegating the real work to the parent.
            LogStorageFactory logs = new LogStorageFactory() {
                @Override
                public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
                    enabledAtLogStart = manager.encryptionEnabled();
                    logsStarted = true;
                    return super.startAsync(componentContext);
                }

                @Override
                public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
                    logsStarted = false;
                    return super.stopAsync(componentContext);
                }
            };
            ComponentContext context = new ComponentContext();
            // The manager starts first, then the vault component, then cluster management, and the
            // initial file reaches the registry only after all have started.
            manager.startAsync(context).join();
            new EncryptionConfigurationVault(manager, vault, registry::newSuperRoot, cmg, logs, registry).startAsync(context).join();
            cmg.startAsync(context).join();
            // Only the first node has an initial file; restarted nodes must get their settings
            // without one.
            if (nodeConfigFile != null) {
                registry.initializeWith(HoconConverter.hoconSource(nodeConfigFile));
            }
        }
    }
}
