/*
 * Immutable holder of a username, a password and its encoding, built through Builder. builderFrom
 * copies all three so that a single field can be replaced, as
 * ConfigurationUserStore.updateIfExists needs.
 */
package org.renvano.internal.rbac.users;

import org.renvano.internal.rbac.password.PasswordEncoding;

/**
 * A user that signs in with a password.
 */
public class User {
    private final String username;

    /**
     * Holds whatever the builder was given, plain text or an encoded hash, as passwordEncoding
     * says.
     */
    private final String password;

    private final PasswordEncoding passwordEncoding;

    private User(String username, String password, PasswordEncoding passwordEncoding) {
        this.username = username;
        this.password = password;
        this.passwordEncoding = passwordEncoding;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder that starts with the fields of the user.
     */
    public static Builder builderFrom(User user) {
        return builder().username(user.username).password(user.password).passwordEncoding(user.passwordEncoding);
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public PasswordEncoding passwordEncoding() {
        return passwordEncoding;
    }

    /**
     * User builder; the password encoding is PLAIN unless set.
     */
    public static class Builder {
        private String username;

        private String password;

        /**
         * PLAIN here differs from PasswordEncoding.getDefault(), which is BCRYPT, so a caller that
         * wants a hash must set the encoding.
         */
        private PasswordEncoding passwordEncoding = PasswordEncoding.PLAIN;

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder passwordEncoding(PasswordEncoding passwordEncoding) {
            this.passwordEncoding = passwordEncoding;
            return this;
        }

        public User build() {
            // No field is checked, so a null username or password goes to the store as given.
            return new User(username, password, passwordEncoding);
        }
    }
}
