/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.close;

/** A resource closed by its owner. */
public interface ManuallyCloseable extends AutoCloseable {
    @Override
    void close() throws Exception;
}
