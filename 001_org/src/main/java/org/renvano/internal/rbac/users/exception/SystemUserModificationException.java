/*
 * Unchecked exception raised for any attempt to change the system user; its message is the
 * caller's text as given.
 */
package org.renvano.internal.rbac.users.exception;

/**
 * The system user cannot be created, changed or dropped.
 */
public class SystemUserModificationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SystemUserModificationException(String message) {
        super(message);
    }
}
