/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/** Exception helpers. */
public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** Strips the CompletionException and ExecutionException wrappers. */
    public static Throwable unwrapCause(Throwable e) {
        Throwable t = e;
        while ((t instanceof CompletionException || t instanceof ExecutionException) && t.getCause() != null) {
            t = t.getCause();
        }
        return t;
    }
}
