/*
 * Writes a create-snapshot message field by field into a writer that may accept only part of it
 * per call. The header goes first, and only once, followed by the fields in a fixed order. The
 * writer's state records how many fields are done, so a false return leaves the rest for a later
 * call with the same writer. A true return means the whole message was written.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;
import org.apache.ignite3.plugin.extensions.communication.MessageCollectionItemType;

/**
 * Serializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class CreateSnapshotMessageSerializer implements MessageSerializer<CreateSnapshotMessage> {
    /**
     * Static instance. Use this field to reuse the serializer instance.
     */
    public static final CreateSnapshotMessageSerializer INSTANCE = new CreateSnapshotMessageSerializer();

    private CreateSnapshotMessageSerializer() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeMessage(CreateSnapshotMessage msg, MessageWriter writer) throws MessageMappingException {
        // Casts to the implementation, so only messages built by CreateSnapshotMessageImpl can be
        // written; any other CreateSnapshotMessage throws ClassCastException.
        CreateSnapshotMessageImpl message = (CreateSnapshotMessageImpl) msg;

        if (!writer.isHeaderWritten()) {
            // The last argument, 3, matches the number of fields written below.
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 3))
                return false;

            writer.onHeaderWritten();
        }

        switch (writer.state()) {
            case 0:
                if (!writer.writeInt("snapshotTypeOrdinal", message.snapshotTypeOrdinal()))
                    return false;

                writer.incrementState();
            case 1:
                if (!writer.writeSet("tableNames", message.tableNames(), MessageCollectionItemType.STRING))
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
