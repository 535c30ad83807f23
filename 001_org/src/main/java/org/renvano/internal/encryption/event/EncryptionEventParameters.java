package org.renvano.internal.encryption.event;

import org.apache.ignite3.internal.event.EventParameters;

/**
 * Parameters of an encryption event.
 */
@FunctionalInterface
public interface EncryptionEventParameters extends EventParameters {
    /** Type of the event. */
    EncryptionEvent type();
}
