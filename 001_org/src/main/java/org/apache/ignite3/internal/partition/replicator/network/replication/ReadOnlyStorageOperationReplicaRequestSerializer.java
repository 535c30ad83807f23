/*
 * Writes a ReadOnlyStorageOperationReplicaRequest to a MessageWriter and resumes where a previous
 * call stopped. The header is written once. After that, the writer's state picks the next of eight
 * fields, written in the order the deserializer reads them.
 */
package org.apache.ignite3.internal.partition.replicator.network.replication;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;

class ReadOnlyStorageOperationReplicaRequestSerializer implements MessageSerializer<ReadOnlyStorageOperationReplicaRequest> {
    public static final ReadOnlyStorageOperationReplicaRequestSerializer INSTANCE = new ReadOnlyStorageOperationReplicaRequestSerializer();

    private ReadOnlyStorageOperationReplicaRequestSerializer() {
    }

    @Override
    public boolean writeMessage(ReadOnlyStorageOperationReplicaRequest msg, MessageWriter writer) throws MessageMappingException {
        // The cast is needed because the storageOperationByteArray accessor exists only on the
        // Impl class, not on the interface.
        ReadOnlyStorageOperationReplicaRequestImpl message = (ReadOnlyStorageOperationReplicaRequestImpl) msg;

        if (!writer.isHeaderWritten()) {
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 8)) {
                return false;
            }

            writer.onHeaderWritten();
        }

        // The cases fall through with no break. Example: if writeHybridTimestamp fails, the method
        // returns false with the state at 3, and the next call skips the header and resumes at
        // case 3.
        switch (writer.state()) {
            case 0:
                if (!writer.writeInt("batchSize", message.batchSize())) {
                    return false;
                }

                writer.incrementState();

            case 1:
                if (!writer.writeString("coordinatorId", message.coordinatorId())) {
                    return false;
                }

                writer.incrementState();

            case 2:
                if (!writer.writeMessage("groupId", message.groupId())) {
                    return false;
                }

                writer.incrementState();

            case 3:
                if (!writer.writeHybridTimestamp("readTimestamp", message.readTimestamp())) {
                    return false;
                }

                writer.incrementState();

            case 4:
                if (!writer.writeLong("scanId", message.scanId())) {
                    return false;
                }

                writer.incrementState();

            case 5:
                // The operation goes out as the bytes produced by prepareMarshal. For a message
                // built only with storageOperation, the array stays null until prepareMarshal has
                // run, so that call must come before this serializer.
                if (!writer.writeByteArray("storageOperationByteArray", message.storageOperationByteArray())) {
                    return false;
                }

                writer.incrementState();

            case 6:
                if (!writer.writeUuid("transactionId", message.transactionId())) {
                    return false;
                }

                writer.incrementState();

            case 7:
                if (!writer.writeBoolean("usePrimary", message.usePrimary())) {
                    return false;
                }

                writer.incrementState();

        }

        // True only once all eight fields have been written, in this call or in earlier ones.
        return true;
    }
}
