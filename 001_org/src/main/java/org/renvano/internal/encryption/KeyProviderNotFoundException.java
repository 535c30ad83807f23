/*
 * Unchecked error whose message carries the provider's name, raised under the common internal
 * error code.
 */
package org.renvano.internal.encryption;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.lang.ErrorGroups;

/**
 * Thrown when a wrapped data key names a key provider that is not configured.
 */
public class KeyProviderNotFoundException extends IgniteInternalException {
    private static final long serialVersionUID = 1L;

    /** Constructor. */
    public KeyProviderNotFoundException(String providerName) {
        // Only the message sets this case apart, since the error code is shared with other
        // internal failures.
        super(ErrorGroups.Common.INTERNAL_ERR, "Key provider \"{}\" is not present in the provider configuration", providerName);
    }
}
