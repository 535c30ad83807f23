/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.configurations;

import org.apache.ignite3.configuration.annotation.ConfigurationRoot;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.annotation.NamedConfigValue;

/** The node's storage: its storage profiles, by name; a table's storage profile names one. */
@ConfigurationRoot(rootName = "storage", type = ConfigurationType.LOCAL)
public class StorageConfigurationSchema {
    @NamedConfigValue
    public StorageProfileConfigurationSchema profiles;
}
