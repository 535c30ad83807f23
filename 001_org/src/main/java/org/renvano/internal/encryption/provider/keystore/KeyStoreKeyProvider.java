/*
 * Opens a key store file once at construction and serves wrap and unwrap requests from it.
 * Wrapping always uses the key under the configured alias, loaded eagerly, while unwrapping looks
 * up the key the caller names on each call. One password opens both the store and its entries.
 */
package org.renvano.internal.encryption.provider.keystore;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.lang.ErrorGroups;
import org.renvano.internal.encryption.provider.DataEncryptionKey;
import org.renvano.internal.encryption.provider.KeyProvider;
import org.renvano.internal.encryption.utils.EncryptionUtils;
import org.renvano.internal.encryption.utils.KeyProviderValidationUtils;

/**
 * Key provider whose AES keys are kept in a Java key store file (PKCS12, JKS or JCEKS), under the store's password.
 * The active key is the configured alias; keys of other aliases still unwrap what they wrapped.
 */
public class KeyStoreKeyProvider implements KeyProvider {
    /**
     * One generator shared by every instance and passed to each wrap.
     */
    private static final SecureRandom RND = new SecureRandom();

    private final String identifier;

    private final KeyStore keyStore;

    private final char[] password;

    private final String alias;

    private final Key activeKey;

    /** Loads the key store and its active key. */
    public KeyStoreKeyProvider(KeyStoreKeyProviderView view) {
        identifier = KeyProviderValidationUtils.normalizeProviderName(view.name());
        // Kept for the provider's lifetime because every later key lookup needs it.
        password = view.password().toCharArray();
        alias = view.alias();

        try {
            // The store type is detected from the file's content; an unreadable file, a wrong
            // password or an unknown format fails construction.
            keyStore = KeyStore.getInstance(new File(view.path()), password);
        } catch (IOException | GeneralSecurityException e) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "Failed to load the key store of provider " + identifier + ": " + e.getMessage(), e);
        }

        // Loading the active key here makes a missing alias fail at construction instead of at the
        // first wrap.
        activeKey = key(alias);
    }

    private Key key(String alias) {
        try {
            Key key = keyStore.getKey(alias, password);

            // getKey answers null for an absent alias rather than throwing, so this check turns
            // that into an error.
            if (key == null) {
                throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                        "Key {} is not in the key store of provider {}", alias, identifier);
            }

            return key;
        } catch (GeneralSecurityException e) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "Failed to read key " + alias + " of provider " + identifier, e);
        }
    }

    @Override
    public byte[] encryptKey(DataEncryptionKey dataKey) {
        return EncryptionUtils.encryptKey(RND, dataKey, activeKey);
    }

    @Override
    public DataEncryptionKey decryptKey(byte[] encKey, String keyId) {
        // The key is read on each call, so a key wrapped under an older alias still unwraps while
        // that alias stays in the store.
        return EncryptionUtils.decryptKey(encKey, key(keyId));
    }

    @Override
    public String getProviderIdentifier() {
        return identifier;
    }

    @Override
    public String getActiveKeyIdentifier() {
        return alias;
    }
}
