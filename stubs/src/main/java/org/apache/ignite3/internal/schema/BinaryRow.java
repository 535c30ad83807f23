/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.schema;

import java.nio.ByteBuffer;

/** A row: the version of the schema it was written in and its values as a binary tuple. */
public interface BinaryRow {
    int schemaVersion();

    /** The tuple's bytes, as a new buffer positioned at its start. */
    ByteBuffer tupleSlice();

    int tupleSliceLength();
}
