/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.configurations;

import org.apache.ignite3.configuration.ConfigurationTree;
import org.apache.ignite3.configuration.NamedConfigurationTree;
import org.apache.ignite3.configuration.RootKey;

/** The storage configuration. */
public interface StorageConfiguration extends ConfigurationTree<StorageView, StorageChange> {
    /** Key. */
    RootKey<StorageConfiguration, StorageView> KEY = new RootKey<>(StorageConfigurationSchema.class);

    NamedConfigurationTree<StorageProfileConfiguration, StorageProfileView, StorageProfileChange> profiles();
}
