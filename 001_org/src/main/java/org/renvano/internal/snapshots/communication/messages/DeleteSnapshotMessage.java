/*
 * Describes the network command that asks for a snapshot to be deleted, carrying the target
 * snapshot id and a timestamp kept as a raw long.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.annotations.Transferable;

/** Command message for snapshot delete operation. */
@Transferable(6)
public interface DeleteSnapshotMessage extends NetworkMessage {
    /** Target snapshot id. */
    long targetSnapshotId();

    /** Timestamp. */
    long timestampLong();

    /**
     * Unpacks the raw long into a HybridTimestamp on each call.
     */
    default HybridTimestamp timestamp() {
        return HybridTimestamp.hybridTimestamp(timestampLong());
    }
}
