package org.apache.ignite3.internal.partition.replicator.network.replication;

import java.util.UUID;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.replicator.message.ReplicationGroupIdMessage;
import org.apache.ignite3.internal.storage.operation.StorageOptimizedOperation;

/**
 * Builder for the {@link ReadOnlyStorageOperationReplicaRequest}.
 */
public interface ReadOnlyStorageOperationReplicaRequestBuilder {
    /**
     * Sets batchSize to incoming value.
     *
     * @param batchSize incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder batchSize(int batchSize);

    /**
     * Gets batchSize.
     *
     * @return value of the field.
     */
    int batchSize();

    /**
     * Sets coordinatorId to incoming value.
     *
     * @param coordinatorId incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder coordinatorId(String coordinatorId);

    /**
     * Gets coordinatorId.
     *
     * @return value of the field.
     */
    String coordinatorId();

    /**
     * Sets groupId to incoming value.
     *
     * @param groupId incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder groupId(ReplicationGroupIdMessage groupId);

    /**
     * Gets groupId.
     *
     * @return value of the field.
     */
    ReplicationGroupIdMessage groupId();

    /**
     * Sets readTimestamp to incoming value.
     *
     * @param readTimestamp incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder readTimestamp(HybridTimestamp readTimestamp);

    /**
     * Gets readTimestamp.
     *
     * @return value of the field.
     */
    HybridTimestamp readTimestamp();

    /**
     * Sets scanId to incoming value.
     *
     * @param scanId incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder scanId(long scanId);

    /**
     * Gets scanId.
     *
     * @return value of the field.
     */
    long scanId();

    /**
     * Sets storageOperation to incoming value.
     *
     * @param storageOperation incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder storageOperation(StorageOptimizedOperation storageOperation);

    /**
     * Gets storageOperation.
     *
     * @return value of the field.
     */
    StorageOptimizedOperation storageOperation();

    /**
     * Sets transactionId to incoming value.
     *
     * @param transactionId incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder transactionId(UUID transactionId);

    /**
     * Gets transactionId.
     *
     * @return value of the field.
     */
    UUID transactionId();

    /**
     * Sets usePrimary to incoming value.
     *
     * @param usePrimary incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder usePrimary(boolean usePrimary);

    /**
     * Gets usePrimary.
     *
     * @return value of the field.
     */
    boolean usePrimary();

    /**
     * Sets storageOperationByteArray to incoming value.
     *
     * @param storageOperationByteArray incoming value to set.
     * @return {@code this} builder object.
     */
    ReadOnlyStorageOperationReplicaRequestBuilder storageOperationByteArray(byte[] storageOperationByteArray);

    /**
     * Gets storageOperationByteArray.
     *
     * @return value of the field.
     */
    byte[] storageOperationByteArray();

    /**
     * Builds a new instance of {@link ReadOnlyStorageOperationReplicaRequest} using values set to this builder.
     */
    ReadOnlyStorageOperationReplicaRequest build();
}
