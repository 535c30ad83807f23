package org.renvano.internal.encryption.provider.secret;

import org.renvano.internal.encryption.provider.configuration.KeyProviderView;

/**
 * Read-only view of a secret-phrase key provider's configuration.
 */
public interface SecretPhraseKeyProviderView extends KeyProviderView {
    /** Secret phrase. */
    String secret();
}
