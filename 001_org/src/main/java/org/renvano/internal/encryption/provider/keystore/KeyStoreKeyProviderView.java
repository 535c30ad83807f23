package org.renvano.internal.encryption.provider.keystore;

import org.renvano.internal.encryption.provider.configuration.KeyProviderView;

/**
 * Read-only view of a key-store key provider's configuration.
 */
public interface KeyStoreKeyProviderView extends KeyProviderView {
    /** Path of the key store file. */
    String path();

    /** Password of the key store and its keys. */
    String password();

    /** Alias of the active key. */
    String alias();
}
