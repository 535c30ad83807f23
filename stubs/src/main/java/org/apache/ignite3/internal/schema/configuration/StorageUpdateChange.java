/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema.configuration;

/** The storage update configuration, changed. */
public interface StorageUpdateChange extends StorageUpdateView {
    StorageUpdateChange changeBatchByteLength(int batchByteLength);
}
