/*
 * The whole string must match, so a valid hash is exactly 60 characters: "$2b$10$" plus 53 more. A
 * "$2x$" prefix or any trailing text fails.
 */
package org.renvano.internal.rbac.password;

import java.util.regex.Pattern;

/**
 * Checks the format of a bcrypt hash: {@code $2a$}, {@code $2b$} or {@code $2y$}, a two-digit cost and 53 characters
 * of salt and hash in bcrypt's base64 alphabet.
 */
final class BlowfishPasswordFormatValidator {
    private static final Pattern FORMAT = Pattern.compile("\\$2[aby]\\$\\d\\d\\$[./A-Za-z0-9]{53}");

    private BlowfishPasswordFormatValidator() {
    }

    static boolean isValidFormat(String encodedPassword) {
        return FORMAT.matcher(encodedPassword).matches();
    }
}
