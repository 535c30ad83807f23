package org.renvano.internal.encryption.configuration;

import org.apache.ignite3.configuration.annotation.ConfigurationRoot;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.annotation.NamedConfigValue;
import org.apache.ignite3.configuration.annotation.Value;
import org.apache.ignite3.configuration.validation.Immutable;
import org.renvano.internal.encryption.provider.configuration.KeyProviderConfigurationSchema;
import org.renvano.internal.encryption.validator.ActiveProviderValidator;
import org.renvano.internal.encryption.validator.KeyProviderValidator;
import org.renvano.internal.encryption.validator.RequiresEncryptionSupport;

/**
 * Configuration schema for encryption module.
 */
@ConfigurationRoot(rootName = "encryption", type = ConfigurationType.DISTRIBUTED)
public class EncryptionConfigurationSchema {
    /** Encryption enabled flag. */
    @RequiresEncryptionSupport
    @Immutable
    @Value(hasDefault = true)
    @SuppressWarnings("unused")
    public boolean enabled = false;

    /** Active provider id. */
    @Value(hasDefault = true)
    @ActiveProviderValidator
    @SuppressWarnings("unused")
    public String activeProvider = "";

    /** List of key providers. */
    @NamedConfigValue
    @KeyProviderValidator
    @SuppressWarnings("unused")
    public KeyProviderConfigurationSchema providers;
}
