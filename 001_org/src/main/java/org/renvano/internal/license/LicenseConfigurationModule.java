/*
 * Offers the cluster-wide license configuration root and the validators of its content and
 * signature to whatever loads ConfigurationModule services.
 */
package org.renvano.internal.license;

import com.google.auto.service.AutoService;

import java.util.Collection;
import java.util.Set;

import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.RootKey;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.validation.Validator;
import org.renvano.internal.license.configuration.LicenseConfiguration;
import org.renvano.internal.license.validator.LicenseContentValidatorImpl;
import org.renvano.internal.license.validator.LicenseSignatureValidatorImpl;

/**
 * Registers the license root of the cluster configuration and its validators; found via ServiceLoader.
 */
@AutoService(ConfigurationModule.class)
public class LicenseConfigurationModule implements ConfigurationModule {
    @Override
    public ConfigurationType type() {
        // DISTRIBUTED places this module in the node's cluster registry, whose values are applied
        // only after the components have started.
        return ConfigurationType.DISTRIBUTED;
    }

    @Override
    public Collection<RootKey<?, ?>> rootKeys() {
        return Set.of(LicenseConfiguration.KEY);
    }

    @Override
    public Set<Validator<?, ?>> validators() {
        // Singleton validators that check the fields marked with the LicenseContentValidator and
        // LicenseSignatureValidator annotations.
        return Set.of(LicenseContentValidatorImpl.INSTANCE, LicenseSignatureValidatorImpl.INSTANCE);
    }
}
