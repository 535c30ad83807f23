/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage.dsl;

import org.apache.ignite3.internal.lang.ByteArray;
import org.jetbrains.annotations.Nullable;

/** A write of an {@code invoke}: a put of a value, or a remove when the value is null. */
public class Operation {
    private final ByteArray key;

    private final byte @Nullable [] value;

    Operation(ByteArray key, byte @Nullable [] value) {
        this.key = key;
        this.value = value;
    }

    public ByteArray key() {
        return key;
    }

    /** The value put, or null for a remove. */
    public byte @Nullable [] value() {
        return value;
    }
}
