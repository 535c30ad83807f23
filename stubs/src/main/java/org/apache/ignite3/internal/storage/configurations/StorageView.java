/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.configurations;

import org.apache.ignite3.configuration.NamedListView;

/** View of the storage configuration. */
public interface StorageView {
    NamedListView<? extends StorageProfileView> profiles();
}
