package org.renvano.internal.snapshots.communication.messages;

import java.util.Set;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.annotations.Transferable;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotType;

/** Command message for snapshot create operation. */
@Transferable(1)
public interface CreateSnapshotMessage extends NetworkMessage {
    /** Ordinal of the snapshot type. */
    int snapshotTypeOrdinal();

    /** Table names to be saved in a snapshot; empty for all tables. */
    Set<String> tableNames();

    /** Timestamp as of which the snapshot is taken. */
    long timestampLong();

    /** Snapshot type of the ordinal that travels on the wire. */
    default SnapshotType snapshotType() {
        // Indexes the enum's values by position, so sender and receiver must declare the
        // SnapshotType constants in the same order. An ordinal outside 0 to values().length - 1
        // throws ArrayIndexOutOfBoundsException.
        return SnapshotType.values()[snapshotTypeOrdinal()];
    }

    /** Timestamp of the raw long that travels on the wire. */
    default HybridTimestamp timestamp() {
        // Rebuilds the timestamp from the long written by the sender, so timestampLong must hold
        // the encoding that hybridTimestamp expects.
        return HybridTimestamp.hybridTimestamp(timestampLong());
    }
}
