/*
 * Unchecked exception for a user name that is already taken, with the message "User already
 * exists: " followed by that name.
 */
package org.renvano.internal.rbac.users.exception;

/**
 * A user of that name exists already.
 */
public class UserAlreadyExistsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UserAlreadyExistsException(String username) {
        super("User already exists: " + username);
    }
}
