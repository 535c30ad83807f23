/*
 * Writes a delete command to the network: a header with its group and message type, then
 * targetSnapshotId and timestampLong as longs. Writing can span several writeMessage calls; the
 * writer's header flag and state counter record progress, so finished parts are not written again.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;

/**
 * Serializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class DeleteSnapshotMessageSerializer implements MessageSerializer<DeleteSnapshotMessage> {
    /**
     * Static instance. Use this field to reuse the serializer instance.
     */
    public static final DeleteSnapshotMessageSerializer INSTANCE = new DeleteSnapshotMessageSerializer();

    private DeleteSnapshotMessageSerializer() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeMessage(DeleteSnapshotMessage msg, MessageWriter writer) throws MessageMappingException {
        // Only DeleteSnapshotMessageImpl is accepted; any other implementation fails this cast
        // with ClassCastException.
        DeleteSnapshotMessageImpl message = (DeleteSnapshotMessageImpl) msg;

        // The header is marked written only after writeHeader succeeds, so on a partial write the
        // method returns false and the next call retries it.
        if (!writer.isHeaderWritten()) {
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 2))
                return false;

            writer.onHeaderWritten();
        }

        // Falls through from the saved state; field order must match
        // DeleteSnapshotMessageDeserializer.
        switch (writer.state()) {
            case 0:
                if (!writer.writeLong("targetSnapshotId", message.targetSnapshotId()))
                    return false;

                writer.incrementState();
            case 1:
                if (!writer.writeLong("timestampLong", message.timestampLong()))
                    return false;

                writer.incrementState();
        }

        return true;
    }
}
