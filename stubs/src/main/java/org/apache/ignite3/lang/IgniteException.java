/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.lang;

/** Public runtime exception of the host platform, with an error code. */
public class IgniteException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int code;

    public IgniteException(int code, String message) {
        super(message);
        this.code = code;
    }

    public IgniteException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public IgniteException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** Full error code. */
    public int code() {
        return code;
    }
}
