/*
 * Unchecked exception for an unknown user name, with the message "User not found: " followed by
 * that name.
 */
package org.renvano.internal.rbac.users.exception;

/**
 * No user of that name exists.
 */
public class UserNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UserNotFoundException(String username) {
        super("User not found: " + username);
    }
}
