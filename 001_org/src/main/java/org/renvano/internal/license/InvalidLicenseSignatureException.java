/*
 * Exception raised when a license signature does not verify, carrying a fixed license error code
 * and message.
 */
package org.renvano.internal.license;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.renvano.lang.RenvanoErrorGroups;

/**
 * Thrown if a license signature is invalid.
 */
public class InvalidLicenseSignatureException extends IgniteInternalException {
    /** Constructor. */
    InvalidLicenseSignatureException() {
        super(RenvanoErrorGroups.License.INVALID_SIGNATURE, "The license is invalid or has been changed");
    }
}
