/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.table;

import java.util.UUID;
import java.util.concurrent.Flow.Publisher;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.MvPartitionStorage;
import org.apache.ignite3.internal.storage.engine.MvTableStorage;
import org.apache.ignite3.internal.util.subscription.ListPublisher;
import org.apache.ignite3.network.ClusterNode;

/** The partitions of a table and their storage. */
public class InternalTable {
    private final int tableId;

    private final int partitions;

    private final MvTableStorage storage;

    public InternalTable(int tableId, int partitions) {
        this.tableId = tableId;
        this.partitions = partitions;
        this.storage = new MvTableStorage(partitions);
    }

    public int tableId() {
        return tableId;
    }

    public int partitions() {
        return partitions;
    }

    public MvTableStorage storage() {
        return storage;
    }

    /**
     * Scans the rows of a partition whose newest version at {@code upperBound} was committed after {@code lowerBound},
     * in row id order, on the replica of the recipient node.
     *
     * @param partId Partition.
     * @param txId Id of the scan's transaction.
     * @param lowerBound Exclusive lower bound of the commit timestamps.
     * @param upperBound Inclusive upper bound of the commit timestamps.
     * @param recipientNode Node whose replica is scanned: this node.
     * @param coordinatorId Id of the node that coordinates the transaction.
     */
    public Publisher<BinaryRowAndRowId> scanInterval(int partId, UUID txId, HybridTimestamp lowerBound, HybridTimestamp upperBound,
            ClusterNode recipientNode, String coordinatorId) {
        MvPartitionStorage partition = storage.getMvPartition(partId);
        if (partition == null) {
            throw new IllegalArgumentException("Table " + tableId + " has no partition " + partId);
        }
        return new ListPublisher<>(partition.scanInterval(lowerBound, upperBound));
    }
}
