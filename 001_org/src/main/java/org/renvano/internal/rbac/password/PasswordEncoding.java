/*
 * Constants are stored in configuration by name and parsed back with valueOf, so renaming one
 * breaks stored users.
 */
package org.renvano.internal.rbac.password;

/**
 * How a password is stored.
 */
public enum PasswordEncoding {
    /** As given. */
    PLAIN,
    /** Hashed with bcrypt. */
    BCRYPT;

    /**
     * The encoding new passwords are stored with.
     */
    public static PasswordEncoding getDefault() {
        return BCRYPT;
    }
}
