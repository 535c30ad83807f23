/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.wrapper;

/** An object that wraps another one and can hand it out. */
public interface Wrapper {
    /** The wrapped object as the class. */
    <T> T unwrap(Class<T> classToUnwrap);
}
