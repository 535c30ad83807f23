/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.apache.ignite3.sql.ColumnType;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the values of a binary tuple. Layout: a flags byte whose two lowest bits hold log2 of the size of an offset
 * entry (1, 2 or 4 bytes), one offset entry per element (the end of the element's value, counted from the start of the
 * value area), then the values. A null value has no bytes; an empty string or byte array is the single byte
 * {@link #EMPTY_VARLEN}. Numbers are in {@link #ORDER}.
 */
public class BinaryTuple {
    /** Byte order of tuples. */
    public static final ByteOrder ORDER = ByteOrder.LITTLE_ENDIAN;

    /** The value of an empty string or byte array. */
    public static final byte EMPTY_VARLEN = (byte) 0x80;

    private final int numElements;

    private final ByteBuffer buffer;

    public BinaryTuple(int numElements, ByteBuffer buffer) {
        this.numElements = numElements;
        this.buffer = buffer.slice().order(ORDER);
    }

    /** The value of the element read as the type; null for a null value. */
    public @Nullable Object value(int index, ColumnType type) {
        int entrySize = 1 << (buffer.get(0) & 3);
        int valueStart = 1 + entrySize * numElements;
        int begin = index == 0 ? 0 : offset(index - 1, entrySize);
        int end = offset(index, entrySize);
        if (begin == end) {
            return null;
        }
        ByteBuffer value = buffer.duplicate().order(ORDER).position(valueStart + begin).limit(valueStart + end).slice().order(ORDER);
        switch (type) {
            case BOOLEAN:
                return value.get() != 0;
            case INT8:
                return value.get();
            case INT16:
                return value.getShort();
            case INT32:
                return value.getInt();
            case INT64:
                return value.getLong();
            case FLOAT:
                return value.getFloat();
            case DOUBLE:
                return value.getDouble();
            case UUID:
                return new UUID(value.getLong(), value.getLong());
            default:
                byte[] bytes = new byte[value.remaining()];
                value.get(bytes);
                if (bytes.length == 1 && bytes[0] == EMPTY_VARLEN) {
                    bytes = new byte[0];
                }
                return type == ColumnType.STRING ? new String(bytes, StandardCharsets.UTF_8) : bytes;
        }
    }

    private int offset(int index, int entrySize) {
        int at = 1 + index * entrySize;
        return entrySize == 1 ? Byte.toUnsignedInt(buffer.get(at))
                : entrySize == 2 ? Short.toUnsignedInt(buffer.getShort(at)) : buffer.getInt(at);
    }
}
