package org.renvano.internal.rbac.password;

import java.util.Objects;

/**
 * Password "encoder" that does nothing and just returns the given password.
 */
class NoOpPasswordEncoder implements PasswordEncoder {
    @Override
    public String encode(String password) {
        return password;
    }

    @Override
    public boolean match(String rawPassword, String encodedPassword) {
        // Plain equality: two nulls match, while null and non-null do not.
        return Objects.equals(rawPassword, encodedPassword);
    }

    @Override
    public boolean isValidFormat(String encodedPassword) {
        // Any stored string is accepted as plain, including null.
        return true;
    }
}
