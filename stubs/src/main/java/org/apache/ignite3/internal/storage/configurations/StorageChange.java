/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.configurations;

/** Change of the storage configuration. */
public interface StorageChange extends StorageView {
}
