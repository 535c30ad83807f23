/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.lang;

/** Public runtime exception of the host platform; the program raises it with an error code and a cause. */
public class IgniteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public IgniteException(int code, Throwable cause) {
        // The code is dropped here; Ignite's IgniteException keeps it in code().
        super(cause);
    }
}
