/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.replicator;

/** Replication group of one partition of a table. */
public class TablePartitionId implements ReplicationGroupId {
    private final int tableId;

    private final int partitionId;

    public TablePartitionId(int tableId, int partitionId) {
        this.tableId = tableId;
        this.partitionId = partitionId;
    }

    public int tableId() {
        return tableId;
    }

    public int partitionId() {
        return partitionId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TablePartitionId && ((TablePartitionId) o).tableId == tableId
                && ((TablePartitionId) o).partitionId == partitionId;
    }

    @Override
    public int hashCode() {
        return 31 * tableId + partitionId;
    }

    @Override
    public String toString() {
        return tableId + "_part_" + partitionId;
    }
}
