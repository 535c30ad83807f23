/*
 * Holds the cluster-wide state of a snapshot creation: the base status, nodes, table names and
 * description, plus table IDs, a timestamp range and links to a base snapshot and to dependent
 * snapshots. The end timestamp toTs is also handed to the parent as the operation timestamp, so
 * the snapshot ID equals toTs.longValue().
 */
package org.renvano.internal.snapshots.communication.metastorage;

import java.util.Set;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;
import org.jetbrains.annotations.Nullable;

public class CreateSnapshotGlobalState extends GlobalSnapshotState {
    private static final long serialVersionUID = -5757276714705777516L;

    @IgniteToStringInclude
    private final Set<Integer> tableIds;

    private final HybridTimestamp fromTs;

    private final HybridTimestamp toTs;

    @Nullable
    private final Long baseSnapshotId;

    private final Set<Long> dependentSnapshotIds;

    /** Constructor. */
    public CreateSnapshotGlobalState(
            SnapshotStatus status,
            Set<String> nodeNames,
            Set<Integer> tableIds,
            Set<String> tableNames,
            HybridTimestamp fromTs,
            HybridTimestamp toTs,
            String description,
            @Nullable Long baseSnapshotId,
            Set<Long> dependentSnapshotIds
    ) {
        // Because toTs doubles as the parent's timestamp, operationId() and snapshotId() derive
        // from it, and a null toTs makes both throw NullPointerException when called.
        super(status, nodeNames, tableNames, toTs, description);

        // Unlike the parent's name sets, tableIds and dependentSnapshotIds are stored as passed,
        // so later changes the caller makes to those sets show through the getters.
        this.tableIds = tableIds;
        this.fromTs = fromTs;
        this.toTs = toTs;
        this.baseSnapshotId = baseSnapshotId;
        this.dependentSnapshotIds = dependentSnapshotIds;
    }

    /**
     * Returns the <b>snapshot ID</b>, which is equivalent to the <b>operation ID</b>.
     */
    public long snapshotId() {
        return operationId();
    }

    public Set<Integer> tableIds() {
        return tableIds;
    }

    public HybridTimestamp fromTs() {
        return fromTs;
    }

    public HybridTimestamp toTs() {
        return toTs;
    }

    @Nullable
    public Long baseSnapshotId() {
        return baseSnapshotId;
    }

    public Set<Long> dependentSnapshotIds() {
        return dependentSnapshotIds;
    }

    @Override
    public String toString() {
        return S.toString(CreateSnapshotGlobalState.class, this, super.toString());
    }
}
