/*
 * Hashes passwords with bcrypt through Bouncy Castle, drawing a fresh random salt for each hash.
 * It also verifies raw passwords against stored hashes and checks the hash format.
 */
package org.renvano.internal.rbac.password;

import java.security.SecureRandom;
import java.util.Random;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;

/**
 * Blowfish password encoder.
 * Creates and verifies bcrypt password hashes. Uses the "2y" version identifier.
 */
class BlowfishPasswordEncoder implements PasswordEncoder {
    private static final Random RANDOM_INSTANCE = new SecureRandom();
    /**
     * bcrypt requires exactly 16 salt bytes.
     */
    private static final int BCRYPT_SALT_LENGTH = 16;
    private static final String BCRYPT_VERSION = "2y";
    /**
     * Cost is a base-2 exponent: 12 means 2^12 key-expansion rounds, and each step up doubles
     * hashing time.
     */
    private static final int PASSWORD_ENCODING_COST = 12;

    @Override
    public String encode(String password) {
        // Each call draws a new salt, so encoding the same password twice yields different
        // strings; compare with match, not equals.
        byte[] salt = generateSalt();
        return OpenBSDBCrypt.generate(BCRYPT_VERSION, password.toCharArray(), salt, PASSWORD_ENCODING_COST);
    }

    @Override
    public boolean match(String rawPassword, String encodedPassword) {
        return OpenBSDBCrypt.checkPassword(encodedPassword, rawPassword.toCharArray());
    }

    @Override
    public boolean isValidFormat(String encodedPassword) {
        // Any exception from the format check is reported as an invalid format instead of
        // propagating.
        try {
            return BlowfishPasswordFormatValidator.isValidFormat(encodedPassword);
        } catch (Exception ex) {
            return false;
        }
    }

    /** Generates salt for hashing the password. */
    private static byte[] generateSalt() {
        byte[] salt = new byte[BCRYPT_SALT_LENGTH];
        RANDOM_INSTANCE.nextBytes(salt);
        return salt;
    }
}
