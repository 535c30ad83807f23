/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.lang;

/** Internal checked exception of the host platform, with an error code. */
public class IgniteInternalCheckedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int code;

    public IgniteInternalCheckedException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** Full error code. */
    public int code() {
        return code;
    }
}
