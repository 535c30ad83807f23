/*
 * Plugs the encryption settings into the configuration framework by declaring one distributed
 * root, the validators that check values under it, and the two key provider schema variants that a
 * provider entry may take.
 */
package org.renvano.internal.encryption;

import com.google.auto.service.AutoService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.RootKey;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.validation.Validator;
import org.renvano.internal.encryption.configuration.EncryptionConfiguration;
import org.renvano.internal.encryption.provider.keystore.KeyStoreKeyProviderConfigurationSchema;
import org.renvano.internal.encryption.provider.secret.SecretPhraseKeyProviderConfigurationSchema;
import org.renvano.internal.encryption.validator.ActiveProviderValidatorImpl;
import org.renvano.internal.encryption.validator.FileExistsValidatorImpl;
import org.renvano.internal.encryption.validator.KeyProviderValidatorImpl;
import org.renvano.internal.encryption.validator.RequiresEncryptionSupportValidatorImpl;
import org.renvano.internal.encryption.validator.SizeValidator;

/**
 * Registered as a service so the configuration framework can find this module through
 * ServiceLoader without a direct reference.
 */
@AutoService(ConfigurationModule.class)
public class EncryptionConfigurationModule implements ConfigurationModule {
    @Override
    public ConfigurationType type() {
        // The distributed type places the root in the cluster-wide configuration, so every node
        // sees the same encryption values.
        return ConfigurationType.DISTRIBUTED;
    }

    @Override
    public Collection<RootKey<?, ?>> rootKeys() {
        return Collections.singleton(EncryptionConfiguration.KEY);
    }

    @Override
    public Set<Validator<?, ?>> validators() {
        // Each validator is a shared singleton instance, and Set.of throws if the same instance is
        // listed twice.
        return Set.of(
                ActiveProviderValidatorImpl.INSTANCE,
                KeyProviderValidatorImpl.INSTANCE,
                SizeValidator.INSTANCE,
                FileExistsValidatorImpl.INSTANCE,
                RequiresEncryptionSupportValidatorImpl.INSTANCE
        );
    }

    @Override
    public Collection<Class<?>> polymorphicSchemaExtensions() {
        // Each listed schema extends the polymorphic key provider schema, so a provider entry can
        // be of either kind.
        return List.of(
                SecretPhraseKeyProviderConfigurationSchema.class,
                KeyStoreKeyProviderConfigurationSchema.class
        );
    }
}
