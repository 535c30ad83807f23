/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.lang;

/** A runnable that may throw. */
@FunctionalInterface
public interface RunnableX {
    void run() throws Throwable;
}
