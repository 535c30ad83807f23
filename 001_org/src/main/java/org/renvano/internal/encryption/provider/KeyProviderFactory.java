/*
 * Maps a provider's configuration view to its implementation by the view's runtime type; key-store
 * and secret-phrase views are the only types it knows.
 */
package org.renvano.internal.encryption.provider;

import org.renvano.internal.encryption.provider.configuration.KeyProviderView;
import org.renvano.internal.encryption.provider.keystore.KeyStoreKeyProvider;
import org.renvano.internal.encryption.provider.keystore.KeyStoreKeyProviderView;
import org.renvano.internal.encryption.provider.secret.SecretPhraseKeyProvider;
import org.renvano.internal.encryption.provider.secret.SecretPhraseKeyProviderView;

/**
 * Creates key providers from their configuration.
 */
public final class KeyProviderFactory {
    private KeyProviderFactory() {
    }

    /** The key provider of the configured type. */
    public static KeyProvider createFromConfiguration(KeyProviderView view) {
        if (view instanceof SecretPhraseKeyProviderView) {
            return new SecretPhraseKeyProvider((SecretPhraseKeyProviderView) view);
        } else if (view instanceof KeyStoreKeyProviderView) {
            return new KeyStoreKeyProvider((KeyStoreKeyProviderView) view);
        }

        // Reached for any other view type; the message gives the provider's configured,
        // unnormalized name.
        throw new IllegalArgumentException("Key provider \"" + view.name() + "\" has no known type");
    }
}
