/*
 * Extends IllegalArgumentException, so callers catching that also catch a bad selector.
 */
package org.renvano.internal.rbac.privileges.exception;

/**
 * A selector whose object type lacks a name it needs.
 */
public class IllegalPrivilegeSelectorException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public IllegalPrivilegeSelectorException(String message) {
        super(message);
    }
}
