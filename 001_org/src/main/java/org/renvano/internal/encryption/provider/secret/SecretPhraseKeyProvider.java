/*
 * Derives one AES key from a configured phrase at construction and uses it to both wrap and
 * unwrap. A short fingerprint of the key serves as its identifier, and unwrap compares it before
 * decrypting. Temporary copies of the phrase and of the raw key bytes are wiped once the key is
 * built.
 */
package org.renvano.internal.encryption.provider.secret;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.lang.ErrorGroups;
import org.renvano.internal.encryption.provider.DataEncryptionKey;
import org.renvano.internal.encryption.provider.KeyProvider;
import org.renvano.internal.encryption.utils.EncryptionUtils;
import org.renvano.internal.encryption.utils.KeyProviderValidationUtils;

/**
 * Key provider with one AES key derived from a secret phrase (PBKDF2, the provider's name as salt). Its key
 * identifier is a fingerprint of the key, so a key wrapped before the phrase changed is refused by name.
 */
public class SecretPhraseKeyProvider implements KeyProvider {
    private static final SecureRandom RND = new SecureRandom();

    /**
     * PBKDF2 rounds; changing this value changes every derived key, so data keys wrapped earlier
     * are then refused by identifier.
     */
    private static final int ITERATIONS = 100_000;

    private static final int KEY_BITS = 256;

    private final String identifier;

    private final SecretKeySpec key;

    private final String keyId;

    /** Derives the key from the configured phrase. */
    public SecretPhraseKeyProvider(SecretPhraseKeyProviderView view) {
        // The normalized name is the salt, so renaming the provider, beyond case and surrounding
        // spaces, yields another key.
        identifier = KeyProviderValidationUtils.normalizeProviderName(view.name());

        char[] phrase = view.secret().toCharArray();
        PBEKeySpec spec = new PBEKeySpec(phrase, identifier.getBytes(StandardCharsets.UTF_8), ITERATIONS, KEY_BITS);
        byte[] bytes = null;

        try {
            bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            key = new SecretKeySpec(bytes, "AES");
            // The first 8 bytes of the key's SHA-256 digest, as 16 hex digits; only this
            // fingerprint, never the phrase, identifies the key.
            keyId = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes), 0, 8);
        } catch (GeneralSecurityException e) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR, "Failed to derive the key of provider " + identifier, e);
        } finally {
            // Runs on failure too; SecretKeySpec keeps its own copy, so wiping bytes afterwards
            // leaves the key usable.
            spec.clearPassword();
            EncryptionUtils.clear(phrase);
            EncryptionUtils.clear(bytes);
        }
    }

    @Override
    public byte[] encryptKey(DataEncryptionKey dataKey) {
        return EncryptionUtils.encryptKey(RND, dataKey, key);
    }

    @Override
    public DataEncryptionKey decryptKey(byte[] encKey, String keyId) {
        // A different identifier means the key was wrapped under another phrase or name; rejecting
        // it here avoids decrypting with the wrong key.
        if (!this.keyId.equals(keyId)) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "Key {} is not the key of provider {}: its secret phrase has changed", keyId, identifier);
        }

        return EncryptionUtils.decryptKey(encKey, key);
    }

    @Override
    public String getProviderIdentifier() {
        return identifier;
    }

    @Override
    public String getActiveKeyIdentifier() {
        return keyId;
    }
}
