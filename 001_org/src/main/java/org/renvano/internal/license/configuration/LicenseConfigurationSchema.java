package org.renvano.internal.license.configuration;

import org.apache.ignite3.configuration.annotation.ConfigurationRoot;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.annotation.Secret;
import org.apache.ignite3.configuration.annotation.Value;
import org.renvano.internal.license.validator.LicenseContentValidator;
import org.renvano.internal.license.validator.LicenseSignatureValidator;

/**
 * Configuration schema for a distributed license configuration.
 */
@ConfigurationRoot(rootName = "license", type = ConfigurationType.DISTRIBUTED)
public class LicenseConfigurationSchema {
    /** License content. */
    @LicenseContentValidator
    @Value(hasDefault = true)
    public String content = "";

    /** License signature. */
    @LicenseSignatureValidator
    @Secret
    @Value(hasDefault = true)
    public String signature = "";
}
