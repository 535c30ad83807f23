/*
 * Writes a restore command to the network: a header with its group and message type, then
 * tableNames as a set of strings, targetSnapshotId and timestampLong. Progress is kept in the
 * writer's header flag and state counter, so a call that returns false can be repeated and
 * continues where it stopped.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;
import org.apache.ignite3.plugin.extensions.communication.MessageCollectionItemType;

/**
 * Serializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class RestoreSnapshotMessageSerializer implements MessageSerializer<RestoreSnapshotMessage> {
    /**
     * Static instance. Use this field to reuse the serializer instance.
     */
    public static final RestoreSnapshotMessageSerializer INSTANCE = new RestoreSnapshotMessageSerializer();

    private RestoreSnapshotMessageSerializer() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeMessage(RestoreSnapshotMessage msg, MessageWriter writer) throws MessageMappingException {
        // Accepts only RestoreSnapshotMessageImpl; other implementations fail the cast.
        RestoreSnapshotMessageImpl message = (RestoreSnapshotMessageImpl) msg;

        // The header is marked written only after writeHeader succeeds, so a failed attempt is
        // retried on the next call.
        if (!writer.isHeaderWritten()) {
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 3))
                return false;

            writer.onHeaderWritten();
        }

        // The fall-through order tableNames, targetSnapshotId, timestampLong must stay identical
        // to RestoreSnapshotMessageDeserializer.
        switch (writer.state()) {
            case 0:
                if (!writer.writeSet("tableNames", message.tableNames(), MessageCollectionItemType.STRING))
                    return false;

                writer.incrementState();
            case 1:
                if (!writer.writeLong("targetSnapshotId", message.targetSnapshotId()))
                    return false;

                writer.incrementState();
            case 2:
                if (!writer.writeLong("timestampLong", message.timestampLong()))
                    return false;

                writer.incrementState();
        }

        return true;
    }
}
