/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.security.exception;

/** Credentials of a kind the provider does not take. */
public class UnsupportedAuthenticationTypeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnsupportedAuthenticationTypeException(String message) {
        super(message);
    }
}
