/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.lang;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A byte array key, ordered as unsigned bytes. */
public final class ByteArray implements Comparable<ByteArray>, Serializable {
    private static final long serialVersionUID = 1L;

    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public ByteArray(String key) {
        this(key.getBytes(StandardCharsets.UTF_8));
    }

    /** Key of a UTF-8 string. */
    public static ByteArray fromString(String key) {
        return new ByteArray(key);
    }

    public byte[] bytes() {
        return bytes;
    }

    @Override
    public int compareTo(ByteArray other) {
        return Arrays.compareUnsigned(bytes, other.bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
