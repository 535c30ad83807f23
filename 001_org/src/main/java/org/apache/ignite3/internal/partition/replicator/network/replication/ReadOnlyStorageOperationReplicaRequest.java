/*
 * Declares a read-only replica request that carries a storage operation, a batch size, a scan id,
 * a transaction id and a coordinator id.
 */
package org.apache.ignite3.internal.partition.replicator.network.replication;

import java.util.UUID;

import org.apache.ignite3.internal.network.annotations.Marshallable;
import org.apache.ignite3.internal.network.annotations.Transferable;
import org.apache.ignite3.internal.storage.operation.StorageOptimizedOperation;

/** Replica request with a specified {@link StorageOptimizedOperation}. */
@Transferable(32767)
public interface ReadOnlyStorageOperationReplicaRequest extends ReadOnlyReplicaRequest {
    @Marshallable
    StorageOptimizedOperation storageOperation();

    int batchSize();

    long scanId();

    UUID transactionId();

    String coordinatorId();
}
