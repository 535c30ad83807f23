package org.renvano.internal.encryption.provider.secret;

import org.apache.ignite3.configuration.annotation.PolymorphicConfigInstance;
import org.apache.ignite3.configuration.annotation.Secret;
import org.apache.ignite3.configuration.annotation.Value;
import org.renvano.internal.encryption.provider.configuration.KeyProviderConfigurationSchema;
import org.renvano.internal.encryption.validator.Size;

/**
 * Configuration schema of a key provider whose key is derived from a secret phrase.
 */
@PolymorphicConfigInstance("secret")
public class SecretPhraseKeyProviderConfigurationSchema extends KeyProviderConfigurationSchema {
    /** Secret phrase. */
    @Secret
    @Size(min = 8)
    @Value
    public String secret;
}
