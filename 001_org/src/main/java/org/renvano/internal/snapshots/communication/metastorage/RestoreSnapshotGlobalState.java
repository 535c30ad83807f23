/*
 * Cluster-wide state of a snapshot restore: the base status, nodes, table names, timestamp and
 * description, plus the targeted snapshot ID. Unlike a deletion, it keeps the table names it is
 * given, and its operation ID comes from its own timestamp rather than from the target ID.
 */
package org.renvano.internal.snapshots.communication.metastorage;

import java.util.Set;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.tostring.S;

public class RestoreSnapshotGlobalState extends GlobalSnapshotState {
    private static final long serialVersionUID = 4056981296036206025L;

    private final long targetSnapshotId;

    /** Constructor. */
    public RestoreSnapshotGlobalState(
            SnapshotStatus status,
            Set<String> nodeNames,
            Set<String> tableNames,
            long targetSnapshotId,
            HybridTimestamp timestamp,
            String description
    ) {
        super(status, nodeNames, tableNames, timestamp, description);

        this.targetSnapshotId = targetSnapshotId;
    }

    public long targetSnapshotId() {
        return targetSnapshotId;
    }

    @Override
    public String toString() {
        return S.toString(RestoreSnapshotGlobalState.class, this, super.toString());
    }
}
