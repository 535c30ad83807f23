package org.renvano.internal.rbac.password;

/**
 * Performs password encoding. Depending on the implementation, passwords might be either encoded or kept as is.
 * A raw password can be matched against an encoded one during authentication.
 */
public interface PasswordEncoder {

    /**
     * Encodes a given password.
     *
     * <p>For plain encoding, it just returns the same password.
     * In case of bcrypt/blowfish, it generates a salt and hashes the password.
     *
     * @param password Password to encode.
     * @return Encoded password in the proper format.
     */
    String encode(String password);

    /**
     * Matches a non-encoded password with an encoded one.
     *
     * <p>For plain encoding, simply compares passwords.
     * In case of bcrypt/blowfish compares password hashes.
     *
     * @param rawPassword Raw (non-encoded) password.
     * @param encodedPassword Encoded password.
     * @return {@code true} if passwords match depending on the encoding.
     */
    boolean match(String rawPassword, String encodedPassword);

    /**
     * Checks if a specified encoded password has a format this encoder can work with.
     *
     * @param encodedPassword Encoded password to check.
     * @return {@code true} if the format is valid.
     */
    boolean isValidFormat(String encodedPassword);
}
