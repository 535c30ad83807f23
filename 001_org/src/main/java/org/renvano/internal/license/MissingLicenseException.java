/*
 * License exception with a fixed message, created only within its package.
 */
package org.renvano.internal.license;

/**
 * Thrown if no license is set.
 */
public class MissingLicenseException extends LicenseViolationException {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    MissingLicenseException() {
        super("The license is missing.");
    }
}
