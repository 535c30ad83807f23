package org.renvano.internal.encryption.utils;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.lang.ErrorGroups;
import org.apache.ignite3.lang.IgniteException;
import org.renvano.internal.encryption.provider.DataEncryptionKey;
import org.jetbrains.annotations.Nullable;

/**
 * Encryption utility class.
 */
public final class EncryptionUtils {
    /** Cipher algorithm transformation. */
    private static final String DEFAULT_CIPHER = "AES/CBC/PKCS5Padding";

    /** Instance of Cipher. */
    static final ThreadLocal<Cipher> cipherThreadLocal = ThreadLocal.withInitial(() -> {
        // Cipher instances hold state between init and doFinal, so each thread keeps its own and
        // re-initializes it on every call.
        try {
            return Cipher.getInstance(DEFAULT_CIPHER);
        } catch (GeneralSecurityException e) {
            throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR, "Failed to create cipher with algorithm: " + DEFAULT_CIPHER, e);
        }
    });

    /**
     * Private constructor.
     */
    private EncryptionUtils() { }

    /**
     * Encrypts input buffer.
     *
     * @param cipher Cipher.
     * @param rnd Random generator.
     * @param srcBuf Src buffer.
     * @param res Result buffer.
     * @param key Key.
     */
    public static void encrypt(Cipher cipher, Random rnd, ByteBuffer srcBuf, ByteBuffer res, Key key) {
        try {
            // A fresh random IV of one block is drawn per call, so equal inputs under one key give
            // different ciphertexts.
            byte[] iv = initVector(rnd, cipher.getBlockSize());

            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

            // The IV goes in front of the ciphertext, and decrypt reads it back from there in the
            // same order. res needs room for encryptedSize bytes.
            res.put(iv);

            cipher.doFinal(srcBuf, res);
        } catch (GeneralSecurityException e) {
            throw new IgniteException(ErrorGroups.Common.INTERNAL_ERR, e);
        }
    }

    /**
     * Encrypts data key.
     *
     * @param rnd Random generator.
     * @param dataKey Serialized data key.
     * @param key Byte encoded key.
     * @return Encrypted {@code dataKey}.
     */
    public static byte[] encryptKey(Random rnd, DataEncryptionKey dataKey, Key key) {
        // Starts as null so the finally block can still run if serialization throws. clear ignores
        // null.
        byte[] plainDataKeyBytes = null;

        try {
            plainDataKeyBytes = ByteUtils.toBytes(dataKey);

            Cipher cipher = cipherThreadLocal.get();

            // For example, 20 plaintext bytes with 16-byte blocks need 48 bytes: a 16-byte IV plus
            // 32 bytes of padded ciphertext.
            ByteBuffer res = ByteBuffer.allocate(encryptedSize(cipher, plainDataKeyBytes.length));

            encrypt(cipher, rnd, ByteBuffer.wrap(plainDataKeyBytes), res, key);

            return res.array();
        } finally {
            clear(plainDataKeyBytes);
        }
    }

    /**
     * Decrypts input buffer.
     *
     * @param cipher Cipher.
     * @param srcBuf Input buffer.
     * @param destBuf Destination buffer.
     * @param key Key.
     */
    public static void decrypt(Cipher cipher, ByteBuffer srcBuf, ByteBuffer destBuf, Key key) {
        try {
            // The first block-size bytes are the IV. Reading them moves srcBuf to the start of the
            // ciphertext.
            byte[] iv = new byte[cipher.getBlockSize()];

            srcBuf.get(iv);

            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            cipher.doFinal(srcBuf, destBuf);
        } catch (GeneralSecurityException e) {
            throw new IgniteException(ErrorGroups.Common.INTERNAL_ERR, e);
        }
    }

    /**
     * Decrypts encrypted data key.
     *
     * @param encDataKey Byte encoded encrypted data key.
     * @param key Byte encoded key.
     * @return Decrypted data key.
     */
    public static DataEncryptionKey decryptKey(byte[] encDataKey, Key key) {
        byte[] plainDataKeyBytes = null;

        try {
            // The input holds the IV and padding, so it is always longer than the plaintext and
            // its length is enough for the output. Unused trailing bytes stay zero.
            plainDataKeyBytes = new byte[encDataKey.length];

            decrypt(cipherThreadLocal.get(), ByteBuffer.wrap(encDataKey), ByteBuffer.wrap(plainDataKeyBytes), key);

            return (DataEncryptionKey) ByteUtils.fromBytes(plainDataKeyBytes);
        } finally {
            clear(plainDataKeyBytes);
        }
    }

    /**
     * Fills {@code array} with the default value. Useful for clearing secrets from memory.
     *
     * @param array Array filled with the default value.
     */
    public static void clear(byte @Nullable [] array) {
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }

    /**
     * Fills {@code array} with spaces. Useful for clearing secrets from memory.
     *
     * @param array Array filled with spaces.
     */
    public static void clear(char @Nullable [] array) {
        if (array != null) {
            Arrays.fill(array, ' ');
        }
    }

    /**
     * Encrypted data size.
     *
     * @param cipher Cipher.
     * @param plainDataSize Input data size.
     * @return Encrypted data size.
     */
    public static int encryptedSize(Cipher cipher, int plainDataSize) {
        // [init vector] + [real data] + [padding].
        int blockSize = cipher.getBlockSize();
        int encryptedSize = plainDataSize + blockSize;

        // Without padding the output is the IV plus the data, so the data itself must already be
        // block aligned.
        if (cipher.getAlgorithm().endsWith("NoPadding")) {
            return encryptedSize;
        }

        // In this case, padding will be added even for aligned data.

        return roundToBlockSize(cipher, encryptedSize);
    }

    /**
     * Aligns encrypted data size with block size.
     */
    public static int roundToBlockSize(Cipher cipher, int value) {
        int blockSize = cipher.getBlockSize();

        // Always adds a block, even for aligned input. 36 gives 48 and 32 gives 48, matching
        // PKCS5, which pads aligned data with a whole block.
        return (value / blockSize + 1) * blockSize;
    }

    /**
     * Generate initialization vector for Cipher.
     *
     * @param rnd Random generator.
     * @param size Initialize vector size (block size).
     */
    private static byte[] initVector(Random rnd, int size) {
        byte[] iv = new byte[size];

        rnd.nextBytes(iv);

        return iv;
    }
}
