package org.renvano.internal.encryption.event;

import org.apache.ignite3.internal.event.Event;

/**
 * Events of the encryption manager.
 */
public enum EncryptionEvent implements Event {
    /** The key that wraps new data keys (the active provider or its active key) has changed. */
    KEY_ENCRYPTION_KEY_CHANGED
}
