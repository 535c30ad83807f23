package org.renvano.internal.encryption.configuration;

import org.apache.ignite3.configuration.NamedListView;
import org.renvano.internal.encryption.provider.configuration.KeyProviderView;

/**
 * Read-only view of the encryption configuration.
 */
public interface EncryptionView {
    /** Whether encryption is enabled. */
    boolean enabled();

    /** Name of the active key provider. */
    String activeProvider();

    /** Key providers by name. */
    NamedListView<? extends KeyProviderView> providers();
}
