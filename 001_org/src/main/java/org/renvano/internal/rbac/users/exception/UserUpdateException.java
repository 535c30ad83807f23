/*
 * Unchecked exception for a user change that is refused; its message is the caller's text
 * unchanged.
 */
package org.renvano.internal.rbac.users.exception;

/**
 * A change of a user that is not allowed.
 */
public class UserUpdateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UserUpdateException(String message) {
        super(message);
    }
}
