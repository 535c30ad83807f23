/*
 * Unchecked exception for a license that cannot be checked or whose limits are exceeded;
 * MissingLicenseException extends it.
 */
package org.renvano.internal.license;

/**
 * Thrown if a license cannot be checked or its limits are violated.
 */
public class LicenseViolationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public LicenseViolationException(String message) {
        super(message);
    }

    /** Constructor. */
    public LicenseViolationException(String message, Throwable cause) {
        super(message, cause);
    }
}
