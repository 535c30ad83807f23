/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.logger;

/** Logger of the host platform; messages use {} placeholders. */
public interface IgniteLogger {
    void info(String msg, Object... params);

    void debug(String msg, Object... params);

    void warn(String msg, Object... params);

    void error(String msg, Object... params);

    void error(String msg, Throwable th);

    void error(String msg, Throwable th, Object... params);
}
