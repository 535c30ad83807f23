package org.renvano.internal.encryption;

import org.apache.ignite3.internal.manager.IgniteComponent;
import org.renvano.internal.encryption.provider.DataEncryptionKey;

/**
 * Wraps data encryption keys with the key of the active key provider and unwraps them with the provider that
 * wrapped them.
 */
public interface EncryptionManager extends IgniteComponent {
    /** Whether encryption is enabled. */
    boolean encryptionEnabled();

    /** Wraps the data key with the active provider's key; the result names the provider and its key. */
    byte[] encryptDataKey(DataEncryptionKey key);

    /** Unwraps a data key wrapped by {@link #encryptDataKey}. */
    DataEncryptionKey decryptDataKey(byte[] data);
}
