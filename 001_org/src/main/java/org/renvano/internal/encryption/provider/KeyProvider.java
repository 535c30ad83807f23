package org.renvano.internal.encryption.provider;

/**
 * A configured source of key encryption keys, which wrap data keys.
 */
public interface KeyProvider {
    /** Wraps the data key with the active key. */
    byte[] encryptKey(DataEncryptionKey key);

    /** Unwraps a data key wrapped with the key of the identifier. */
    DataEncryptionKey decryptKey(byte[] encKey, String keyId);

    /** The provider's normalized configured name. */
    String getProviderIdentifier();

    /** Identifier of the key that {@link #encryptKey} uses. */
    String getActiveKeyIdentifier();
}
