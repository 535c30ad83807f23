/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.configurations;

/** View of a storage profile. */
public interface StorageProfileView {
}
