/*
 * Records the cluster-wide state of a snapshot deletion: the base status, nodes, timestamp and
 * description, plus the targeted snapshot ID and an optional base snapshot ID. Its operation ID
 * comes from the given timestamp, not from the target ID.
 */
package org.renvano.internal.snapshots.communication.metastorage;

import java.util.Set;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.tostring.S;
import org.jetbrains.annotations.Nullable;

public class DeleteSnapshotGlobalState extends GlobalSnapshotState {
    private static final long serialVersionUID = 4056981296036206025L;

    private final long targetSnapshotId;

    @Nullable
    private final Long baseSnapshotId;

    /** Constructor. */
    public DeleteSnapshotGlobalState(
            SnapshotStatus status,
            Set<String> nodeNames,
            long targetSnapshotId,
            HybridTimestamp timestamp,
            String description,
            @Nullable Long baseSnapshotId
    ) {
        // An empty table-name set is passed, so tableNames() on a deletion state is always empty.
        super(status, nodeNames, Set.of(), timestamp, description);

        this.targetSnapshotId = targetSnapshotId;
        this.baseSnapshotId = baseSnapshotId;
    }

    public long targetSnapshotId() {
        return targetSnapshotId;
    }

    @Nullable
    public Long baseSnapshotId() {
        return baseSnapshotId;
    }

    @Override
    public String toString() {
        return S.toString(DeleteSnapshotGlobalState.class, this, super.toString());
    }
}
