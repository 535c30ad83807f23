package org.renvano.internal.encryption.configuration;

import java.util.function.Consumer;

import org.apache.ignite3.configuration.NamedListChange;
import org.renvano.internal.encryption.provider.configuration.KeyProviderChange;
import org.renvano.internal.encryption.provider.configuration.KeyProviderView;

/**
 * Change of the encryption configuration.
 */
public interface EncryptionChange extends EncryptionView {
    /** Sets the name of the active key provider. */
    EncryptionChange changeActiveProvider(String activeProvider);

    /** Changes the key providers. */
    EncryptionChange changeProviders(Consumer<NamedListChange<KeyProviderView, KeyProviderChange>> change);
}
