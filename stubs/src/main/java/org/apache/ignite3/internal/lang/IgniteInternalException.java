/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.lang;

import org.apache.ignite3.lang.ErrorGroups;

/** Internal runtime exception of the host platform, with an error code. */
public class IgniteInternalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int code;

    public IgniteInternalException(int code, String message) {
        super(message);
        this.code = code;
    }

    public IgniteInternalException(int code, String messagePattern, Object... args) {
        super(IgniteStringFormatter.format(messagePattern, args));
        this.code = code;
    }

    public IgniteInternalException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public IgniteInternalException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public IgniteInternalException(Throwable cause) {
        this(ErrorGroups.Common.INTERNAL_ERR, cause);
    }

    /** Full error code. */
    public int code() {
        return code;
    }
}
