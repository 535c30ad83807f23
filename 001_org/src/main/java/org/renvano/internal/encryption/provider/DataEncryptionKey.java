/*
 * Holds the raw bytes of a data key and compares keys by content, so two instances built from
 * equal arrays are equal and hash alike.
 */
package org.renvano.internal.encryption.provider;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A data encryption key: the key that encrypts data, kept wrapped by a key provider's key.
 */
public final class DataEncryptionKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] key;

    public DataEncryptionKey(byte[] key) {
        // Cloned so later writes to the caller's array cannot change this key.
        this.key = key.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataEncryptionKey && Arrays.equals(key, ((DataEncryptionKey) o).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
