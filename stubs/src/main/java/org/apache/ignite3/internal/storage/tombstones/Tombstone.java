/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.tombstones;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.storage.RowId;

/** A removal of a row, committed at a timestamp. */
public class Tombstone {
    private final RowId rowId;

    private final HybridTimestamp timestamp;

    public Tombstone(RowId rowId, HybridTimestamp timestamp) {
        this.rowId = rowId;
        this.timestamp = timestamp;
    }

    public RowId rowId() {
        return rowId;
    }

    public HybridTimestamp timestamp() {
        return timestamp;
    }
}
