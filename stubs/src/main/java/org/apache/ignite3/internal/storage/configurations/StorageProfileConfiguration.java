/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.configurations;

import org.apache.ignite3.configuration.ConfigurationTree;

/** A storage profile. */
public interface StorageProfileConfiguration extends ConfigurationTree<StorageProfileView, StorageProfileChange> {
}
