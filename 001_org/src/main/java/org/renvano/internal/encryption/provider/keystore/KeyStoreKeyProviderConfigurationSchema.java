package org.renvano.internal.encryption.provider.keystore;

import org.apache.ignite3.configuration.annotation.PolymorphicConfigInstance;
import org.apache.ignite3.configuration.annotation.Secret;
import org.apache.ignite3.configuration.annotation.Value;
import org.renvano.internal.encryption.provider.configuration.KeyProviderConfigurationSchema;
import org.renvano.internal.encryption.validator.FileExists;

/**
 * Configuration schema of a key provider whose keys are kept in a Java key store file.
 */
@PolymorphicConfigInstance("keystore")
public class KeyStoreKeyProviderConfigurationSchema extends KeyProviderConfigurationSchema {
    /** Path of the key store file. */
    @FileExists
    @Value
    public String path;

    /** Password of the key store and its keys. */
    @Secret
    @Value(hasDefault = true)
    public String password = "";

    /** Alias of the active key. */
    @Value
    public String alias;
}
