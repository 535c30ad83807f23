package org.renvano.internal.snapshots.communication.messages;

import java.util.Set;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.annotations.Transferable;

/** Command message for snapshot restore operation. */
@Transferable(2)
public interface RestoreSnapshotMessage extends NetworkMessage {
    /** Target snapshot id. */
    long targetSnapshotId();

    /** Timestamp. */
    long timestampLong();

    /** Table names to be restored from a snapshot. */
    Set<String> tableNames();

    /**
     * Converts timestampLong on each call; only the raw long travels on the wire.
     */
    default HybridTimestamp timestamp() {
        return HybridTimestamp.hybridTimestamp(timestampLong());
    }
}
