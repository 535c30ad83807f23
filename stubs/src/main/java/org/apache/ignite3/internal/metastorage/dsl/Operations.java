/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage.dsl;

import org.apache.ignite3.internal.lang.ByteArray;

/** Builds the writes of an {@code invoke}. */
public final class Operations {
    private Operations() {
    }

    public static Operation put(ByteArray key, byte[] value) {
        return new Operation(key, value);
    }

    public static Operation remove(ByteArray key) {
        return new Operation(key, null);
    }
}
