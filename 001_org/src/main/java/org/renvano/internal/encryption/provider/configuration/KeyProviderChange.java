package org.renvano.internal.encryption.provider.configuration;

/**
 * Change of a key provider's configuration.
 */
public interface KeyProviderChange extends KeyProviderView {
}
