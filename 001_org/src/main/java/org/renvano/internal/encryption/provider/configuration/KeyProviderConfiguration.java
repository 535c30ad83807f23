package org.renvano.internal.encryption.provider.configuration;

import org.apache.ignite3.configuration.ConfigurationTree;

/**
 * Configuration tree of a key provider.
 */
public interface KeyProviderConfiguration extends ConfigurationTree<KeyProviderView, KeyProviderChange> {
}
