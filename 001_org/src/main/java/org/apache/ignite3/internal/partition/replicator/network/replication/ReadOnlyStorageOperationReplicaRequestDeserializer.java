/*
 * Rebuilds a ReadOnlyStorageOperationReplicaRequest from a MessageReader field by field, in the
 * same order the serializer writes them. Decoded values go into one builder taken from the
 * messages factory, so fields read in earlier calls are kept. The reader's state number records
 * which field comes next. The storage operation arrives only as a byte array; turning it back into
 * an object is left to unmarshal on the built message.
 */
package org.apache.ignite3.internal.partition.replicator.network.replication;

import java.util.UUID;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;
import org.apache.ignite3.internal.partition.replicator.network.PartitionReplicationMessagesFactory;
import org.apache.ignite3.internal.replicator.message.ReplicationGroupIdMessage;

class ReadOnlyStorageOperationReplicaRequestDeserializer implements MessageDeserializer<ReadOnlyStorageOperationReplicaRequest> {
    /**
     * This builder collects decoded fields across calls and belongs to this deserializer alone.
     * Nothing here resets it.
     */
    private final ReadOnlyStorageOperationReplicaRequestBuilder msg;

    ReadOnlyStorageOperationReplicaRequestDeserializer(PartitionReplicationMessagesFactory messageFactory) {
        this.msg = messageFactory.readOnlyStorageOperationReplicaRequest();
    }

    @Override
    public Class<ReadOnlyStorageOperationReplicaRequest> klass() {
        return ReadOnlyStorageOperationReplicaRequest.class;
    }

    @Override
    public ReadOnlyStorageOperationReplicaRequest getMessage() {
        // Each call builds a new instance from whatever the builder holds. build throws
        // NullPointerException if a required field such as coordinatorId was never read.
        return msg.build();
    }

    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        // A false result means the reader cannot start on this message yet, and the caller retries
        // later.
        if (!reader.beforeMessageRead()) {
            return false;
        }

        // The cases fall through without break, so one call reads from the saved state onward
        // until some field is incomplete.
        switch (reader.state()) {
            case 0:
                int batchSize0;

                batchSize0 = reader.readInt("batchSize");

                // isLastRead is false when the value was not fully available. Returning before
                // incrementState leaves the state on this field, so the next call reads it again.
                if (!reader.isLastRead()) {
                    return false;
                }

                msg.batchSize(batchSize0);

                reader.incrementState();

            case 1:
                String coordinatorId0;

                coordinatorId0 = reader.readString("coordinatorId");

                if (!reader.isLastRead()) {
                    return false;
                }

                msg.coordinatorId(coordinatorId0);

                reader.incrementState();

            case 2:
                ReplicationGroupIdMessage groupId0;

                groupId0 = reader.readMessage("groupId");

                if (!reader.isLastRead()) {
                    return false;
                }

                msg.groupId(groupId0);

                reader.incrementState();

            case 3:
                HybridTimestamp readTimestamp0;

                readTimestamp0 = reader.readHybridTimestamp("readTimestamp");

                if (!reader.isLastRead()) {
                    return false;
                }

                msg.readTimestamp(readTimestamp0);

                reader.incrementState();

            case 4:
                long scanId0;

                scanId0 = reader.readLong("scanId");

                if (!reader.isLastRead()) {
                    return false;
                }

                msg.scanId(scanId0);

                reader.incrementState();

            case 5:
                byte[] storageOperationByteArray0;

                // Only the marshalled bytes are read here. storageOperation stays null in the
                // built message until unmarshal runs, and the Impl constructor accepts that as
                // long as this array is not null.
                storageOperationByteArray0 = reader.readByteArray("storageOperationByteArray");

                if (!reader.isLastRead()) {
                    return false;
                }

                msg.storageOperationByteArray(storageOperationByteArray0);

                reader.incrementState();

            case 6:
                UUID transactionId0;

                transactionId0 = reader.readUuid("transactionId");

                if (!reader.isLastRead()) {
                    return false;
                }

                msg.transactionId(transactionId0);

                reader.incrementState();

            case 7:
                boolean usePrimary0;

                usePrimary0 = reader.readBoolean("usePrimary");

                if (!reader.isLastRead()) {
                    return false;
                }

                msg.usePrimary(usePrimary0);

                reader.incrementState();

        }

        // afterMessageRead has the final word on whether the message is complete, and its result
        // is what the caller receives.
        return reader.afterMessageRead(ReadOnlyStorageOperationReplicaRequest.class);
    }
}
