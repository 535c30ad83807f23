/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema;

import java.nio.ByteBuffer;

/** A row over a tuple buffer. */
public class BinaryRowImpl implements BinaryRow {
    private final int schemaVersion;

    private final ByteBuffer tuple;

    public BinaryRowImpl(int schemaVersion, ByteBuffer tuple) {
        this.schemaVersion = schemaVersion;
        this.tuple = tuple.slice().order(BinaryTuple.ORDER);
    }

    @Override
    public int schemaVersion() {
        return schemaVersion;
    }

    @Override
    public ByteBuffer tupleSlice() {
        return tuple.duplicate().order(BinaryTuple.ORDER);
    }

    @Override
    public int tupleSliceLength() {
        return tuple.remaining();
    }
}
