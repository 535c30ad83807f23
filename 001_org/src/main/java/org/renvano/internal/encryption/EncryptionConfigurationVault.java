/*
 * Keeps a copy of the cluster's encryption subtree in the local vault and applies it to the
 * encryption manager when the cluster management Raft group is about to start. On a start that
 * carries an initial cluster config, that config is parsed, applied and saved. On other starts the
 * saved copy is read back and applied instead. After startup, every change to the encryption root
 * rewrites the saved copy, and destroying the Raft group erases it.
 */
package org.renvano.internal.encryption;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.ignite3.configuration.notifications.ConfigurationNotificationEvent;
import org.apache.ignite3.internal.cluster.management.ClusterManagementGroupManager;
import org.apache.ignite3.internal.cluster.management.events.BeforeStartRaftGroupEventParameters;
import org.apache.ignite3.internal.cluster.management.events.ClusterManagerGroupEvent;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.configuration.SuperRoot;
import org.apache.ignite3.internal.configuration.hocon.HoconConverter;
import org.apache.ignite3.internal.configuration.tree.ConfigurationSource;
import org.apache.ignite3.internal.configuration.tree.ConverterToMapVisitor;
import org.apache.ignite3.internal.event.EventParameters;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.apache.ignite3.internal.raft.storage.LogStorageFactory;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.vault.VaultEntry;
import org.apache.ignite3.internal.vault.VaultManager;
import org.renvano.internal.encryption.configuration.EncryptionConfiguration;
import org.renvano.internal.encryption.configuration.EncryptionView;
import org.jetbrains.annotations.Nullable;

/**
 * Stores encryption config in the vault.
 * <p>
 * This component:
 * - Loads encryption configs into memory before log storages are started.
 * - Registers listeners to update the vault on cluster configuration change.
 * - Starts log storages only when encryption configuration is ready.
 * </p>
 */
public class EncryptionConfigurationVault implements IgniteComponent {
    /**
     * Single vault key under which the encryption subtree is stored as a concise HOCON string.
     */
    private static final ByteArray CMG_ENCRYPTION_VAULT_KEY = ByteArray.fromString("cmg_encryption_cfg");
    private final EncryptionManagerImpl encryptionManager;
    private final VaultManager vaultManager;
    private final Supplier<SuperRoot> clusterCfgSuperRootFactory;
    private final ClusterManagementGroupManager cmgMgr;
    private final LogStorageFactory logStorageFactory;
    private final ConfigurationRegistry clusterRegistry;

    public EncryptionConfigurationVault(
            EncryptionManagerImpl encryptionManager,
            VaultManager vaultManager,
            Supplier<SuperRoot> clusterCfgSuperRootFactory,
            ClusterManagementGroupManager cmgMgr,
            LogStorageFactory logStorageFactory,
            ConfigurationRegistry clusterRegistry
    ) {
        this.encryptionManager = encryptionManager;
        this.vaultManager = vaultManager;
        this.clusterCfgSuperRootFactory = clusterCfgSuperRootFactory;
        this.cmgMgr = cmgMgr;
        this.logStorageFactory = logStorageFactory;
        this.clusterRegistry = clusterRegistry;
    }

    /**
     * Null means no initial cluster config came with this start, so the vault copy is the only
     * source, and an empty vault leaves the manager's state unchanged.
     */
    private void init(@Nullable String initialClusterConfig) {
        if (initialClusterConfig == null) {
            String clusterCfg = loadEncryptionConfig();

            if (clusterCfg != null) {
                // The stored value is the subtree only, so prefix it with the root key.
                clusterCfg = EncryptionConfiguration.KEY.key() + clusterCfg;

                // The config was loaded from the vault, so there is no need to save it again.
                refreshEncryptionConfigs(encryptionManager, clusterCfg, false);
            }
        } else {
            refreshEncryptionConfigs(encryptionManager, initialClusterConfig, true);
        }
    }

    private void registerConfigListener() {
        // Runs on each change to the encryption root and saves the registry's current tree, so the
        // vault copy follows the live cluster configuration.
        clusterRegistry.getConfiguration(EncryptionConfiguration.KEY).listen((ConfigurationNotificationEvent<EncryptionView> ctx) -> {
            writeCfgToVault(clusterRegistry.superRoot());

            return CompletableFutures.nullCompletedFuture();
        });
    }

    private void refreshEncryptionConfigs(
            EncryptionManagerImpl em,
            String clusterCfg,
            boolean writeToVault
    ) {
        // Parse errors, and failures that the manager rethrows, propagate up to init and from
        // there into the start event handler.
        Config config = ConfigFactory.parseString(clusterCfg);

        ConfigurationSource hoconSource = HoconConverter.hoconSource(config.root());
        SuperRoot sr = clusterCfgSuperRootFactory.get();
        // Descending fills the fresh root from the factory with the parsed values, and any section
        // absent from the text stays unset.
        hoconSource.descend(sr);

        EncryptionView encryptionView = sr.getRoot(EncryptionConfiguration.KEY);

        // Reading a value fails when the parsed config has no encryption section.
        boolean hasEncryptionConfig;
        try {
            encryptionView.enabled();
            hasEncryptionConfig = true;
        } catch (RuntimeException ex) {
            hasEncryptionConfig = false;
        }

        if (hasEncryptionConfig) {
            // If this throws, the method exits before anything is written to the vault.
            em.refreshConfiguration(encryptionView);

            if (writeToVault) {
                // The initial cluster config overrides the local copy.
                writeCfgToVault(sr);
            }
        }
    }

    private void writeCfgToVault(SuperRoot sr) {
        // Secret values stay unmasked so the saved text can be parsed back into working key
        // provider settings on a later start.
        ConverterToMapVisitor visitorOpts = ConverterToMapVisitor.builder()
            .maskSecretValues(false)
            .build();
        // Limiting the rendered path to the encryption root keeps the rest of the cluster
        // configuration out of the vault.
        ConfigValue trimmedConfig = HoconConverter.represent(sr, List.of(EncryptionConfiguration.KEY.key()), visitorOpts);
        String encryptionCfgStr = trimmedConfig.render(ConfigRenderOptions.concise());

        saveEncryptionConfig(encryptionCfgStr);
    }

    private void saveEncryptionConfig(String encryptionConfigStr) {
        // The string is stored as bytes and decoded by the matching ByteUtils call in
        // loadEncryptionConfig.
        byte[] data = ByteUtils.stringToBytes(encryptionConfigStr);

        vaultManager.put(CMG_ENCRYPTION_VAULT_KEY, data);
    }

    private @Nullable String loadEncryptionConfig() {
        VaultEntry entry = vaultManager.get(CMG_ENCRYPTION_VAULT_KEY);

        return entry == null ? null : ByteUtils.stringFromBytes(entry.value());
    }

    private void clearState() {
        // After removal, a later start without an initial config finds nothing to load and skips
        // the refresh.
        vaultManager.remove(CMG_ENCRYPTION_VAULT_KEY);
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        // Registered at component start so that changes applied after startup keep the vault copy
        // current.
        registerConfigListener();

        cmgMgr.listen(ClusterManagerGroupEvent.BEFORE_START_RAFT_GROUP, (EventParameters evt) -> {
            BeforeStartRaftGroupEventParameters params = (BeforeStartRaftGroupEventParameters) evt;

            try {
                // If init throws, the handler returns a failed future and the log storage factory
                // is not started on that attempt.
                init(params.initialClusterConfig());
            } catch (RuntimeException ex) {
                return CompletableFuture.failedFuture(ex);
            }
            // Log storages start only after init returns, so they open with the manager already
            // holding the encryption settings.
            return logStorageFactory.startAsync(componentContext).thenApply($ -> false);
        });

        cmgMgr.listen(ClusterManagerGroupEvent.BEFORE_DESTROY_RAFT_GROUP, $ -> {
            clearState();
            return CompletableFutures.falseCompletedFuture();
        });

        // Log storages are stopped after the group stops, which mirrors starting them just before
        // it starts.
        cmgMgr.listen(ClusterManagerGroupEvent.AFTER_STOP_RAFT_GROUP, $ ->
                logStorageFactory.stopAsync(componentContext).thenApply($1 -> false));

        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        return CompletableFutures.nullCompletedFuture();
    }
}
