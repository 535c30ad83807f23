/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema.configuration;

import org.apache.ignite3.configuration.ConfigurationTree;
import org.apache.ignite3.configuration.ConfigurationValue;
import org.apache.ignite3.configuration.RootKey;

/** The storage update configuration tree. */
public interface StorageUpdateConfiguration extends ConfigurationTree<StorageUpdateView, StorageUpdateChange> {
    /** Key. */
    RootKey<StorageUpdateConfiguration, StorageUpdateView> KEY = new RootKey<>(StorageUpdateConfigurationSchema.class);

    /** Most bytes of rows written in one batch. */
    ConfigurationValue<Integer> batchByteLength();

    @Override
    StorageUpdateConfiguration directProxy();
}
