package org.renvano.internal.encryption.provider.configuration;

import org.apache.ignite3.configuration.annotation.InjectedName;
import org.apache.ignite3.configuration.annotation.PolymorphicConfig;
import org.apache.ignite3.configuration.annotation.PolymorphicId;

/**
 * Configuration schema of a key provider; its type picks the schema of the provider.
 */
@PolymorphicConfig
public class KeyProviderConfigurationSchema {
    /** Provider type. */
    @PolymorphicId
    public String type;

    /** Provider name. */
    @InjectedName
    public String name;
}
