package org.renvano.internal.eviction.configuration;

import java.util.concurrent.TimeUnit;

import org.apache.ignite3.configuration.annotation.ConfigurationRoot;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.annotation.Value;
import org.apache.ignite3.configuration.validation.Range;

/**
 * The configuration schema to configure eviction process related properties.
 */
@ConfigurationRoot(rootName = "eviction", type = ConfigurationType.LOCAL)
public class EvictionConfigurationSchema {
    /** Frequency of eviction process checking. */
    @Value(hasDefault = true)
    @Range(min = 1)
    public long checkFrequency = TimeUnit.MINUTES.toMillis(1);
}
