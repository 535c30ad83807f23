/*
 * Unchecked exception that fails an operation's future when the current user lacks the privilege
 * the operation needs.
 */
package org.renvano.internal.rbac.authorization;

/**
 * A user lacks the privilege an operation needs.
 */
public class AccessDeniedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String message) {
        super(message);
    }
}
