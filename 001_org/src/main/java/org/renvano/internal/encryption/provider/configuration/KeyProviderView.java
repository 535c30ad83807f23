package org.renvano.internal.encryption.provider.configuration;

/**
 * Read-only view of a key provider's configuration.
 */
public interface KeyProviderView {
    /** Configured name of the provider. */
    String name();
}
