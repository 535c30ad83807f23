/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema.row;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.BinaryRowImpl;
import org.apache.ignite3.internal.schema.BinaryTuple;
import org.apache.ignite3.internal.schema.SchemaDescriptor;
import org.jetbrains.annotations.Nullable;

/** Builds a row of a schema version from its values, column by column, in the layout {@link BinaryTuple} reads. */
public class RowAssembler {
    private final SchemaDescriptor schema;

    private final List<byte[]> values = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param schema Schema of the row.
     * @param estimatedValueSize Expected size of the values, or -1 if unknown.
     */
    public RowAssembler(SchemaDescriptor schema, int estimatedValueSize) {
        // The estimated size is ignored in this stub; in Ignite it only presizes the tuple buffer,
        // so the built row does not depend on it.
        this.schema = schema;
    }

    /** Appends the value of the next column. */
    public RowAssembler appendValue(@Nullable Object value) {
        int col = values.size();
        if (col >= schema.length()) {
            throw new IllegalStateException("All " + schema.length() + " columns are already appended");
        }
        if (value == null) {
            if (!schema.column(col).nullable()) {
                throw new IllegalArgumentException("Column " + schema.column(col).name() + " is not nullable");
            }
            values.add(new byte[0]);
            return this;
        }
        ByteBuffer buf = ByteBuffer.allocate(16).order(BinaryTuple.ORDER);
        switch (schema.column(col).type()) {
            case BOOLEAN:
                buf.put((byte) ((Boolean) value ? 1 : 0));
                break;
            case INT8:
                buf.put(((Number) value).byteValue());
                break;
            case INT16:
                buf.putShort(((Number) value).shortValue());
                break;
            case INT32:
                buf.putInt(((Number) value).intValue());
                break;
            case INT64:
                buf.putLong(((Number) value).longValue());
                break;
            case FLOAT:
                buf.putFloat(((Number) value).floatValue());
                break;
            case DOUBLE:
                buf.putDouble(((Number) value).doubleValue());
                break;
            case UUID:
                buf.putLong(((UUID) value).getMostSignificantBits()).putLong(((UUID) value).getLeastSignificantBits());
                break;
            default:
                byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
                values.add(bytes.length == 0 ? new byte[] {BinaryTuple.EMPTY_VARLEN} : bytes);
                return this;
        }
        byte[] bytes = new byte[buf.position()];
        buf.flip().get(bytes);
        values.add(bytes);
        return this;
    }

    /** The row; every column must have been appended. */
    public BinaryRow build() {
        if (values.size() != schema.length()) {
            throw new IllegalStateException("Appended " + values.size() + " of " + schema.length() + " columns");
        }
        ByteArrayOutputStream valueArea = new ByteArrayOutputStream();
        values.forEach(valueArea::writeBytes);
        int total = valueArea.size();
        int sizeLog = total <= 0xFF ? 0 : total <= 0xFFFF ? 1 : 2;
        ByteBuffer tuple = ByteBuffer.allocate(1 + (values.size() << sizeLog) + total).order(BinaryTuple.ORDER);
        tuple.put((byte) sizeLog);
        int end = 0;
        for (byte[] value : values) {
            end += value.length;
            if (sizeLog == 0) {
                tuple.put((byte) end);
            } else if (sizeLog == 1) {
                tuple.putShort((short) end);
            } else {
                tuple.putInt(end);
            }
        }
        tuple.put(valueArea.toByteArray()).flip();
        return new BinaryRowImpl(schema.version(), tuple);
    }
}
