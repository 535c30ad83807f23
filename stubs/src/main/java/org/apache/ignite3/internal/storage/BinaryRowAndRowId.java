/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage;

import org.apache.ignite3.internal.schema.BinaryRow;
import org.jetbrains.annotations.Nullable;

/** A row and its id; the row is null for a removed one. */
public class BinaryRowAndRowId {
    private final @Nullable BinaryRow binaryRow;

    private final RowId rowId;

    public BinaryRowAndRowId(@Nullable BinaryRow binaryRow, RowId rowId) {
        this.binaryRow = binaryRow;
        this.rowId = rowId;
    }

    public @Nullable BinaryRow binaryRow() {
        return binaryRow;
    }

    public RowId rowId() {
        return rowId;
    }
}
