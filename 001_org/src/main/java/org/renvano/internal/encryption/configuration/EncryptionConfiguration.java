package org.renvano.internal.encryption.configuration;

import org.apache.ignite3.configuration.ConfigurationTree;
import org.apache.ignite3.configuration.ConfigurationValue;
import org.apache.ignite3.configuration.NamedConfigurationTree;
import org.apache.ignite3.configuration.RootKey;
import org.renvano.internal.encryption.provider.configuration.KeyProviderChange;
import org.renvano.internal.encryption.provider.configuration.KeyProviderConfiguration;
import org.renvano.internal.encryption.provider.configuration.KeyProviderView;

/**
 * Configuration root for Encryption module.
 */
public interface EncryptionConfiguration extends ConfigurationTree<EncryptionView, EncryptionChange> {
    /**
     * Root key through which the validators read this configuration's new root from their
     * validation context.
     */
    RootKey<EncryptionConfiguration, EncryptionView> KEY =
            new RootKey<>(EncryptionConfigurationSchema.class);

    /**
     * Returns {@code true} if encryption feature is enabled.
     */
    ConfigurationValue<Boolean> enabled();

    /**
     * Returns active key provider name.
     */
    ConfigurationValue<String> activeProvider();

    /**
     * Returns a named list of key providers.
     */
    NamedConfigurationTree<KeyProviderConfiguration, KeyProviderView, KeyProviderChange> providers();

    /**
     * Narrows the return type so a direct proxy is typed as this configuration.
     */
    @Override
    EncryptionConfiguration directProxy();
}
