/*
 * Reads a create-snapshot message from the network in steps and pushes each field into a builder
 * as soon as it is fully read. The reader's state counts the fields already read. A call that runs
 * out of input returns false, and a later call with the same reader resumes at the next unread
 * field. The message is built from the builder once the reader reports completion.
 */
package org.renvano.internal.snapshots.communication.messages;

import java.util.Set;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;
import org.apache.ignite3.plugin.extensions.communication.MessageCollectionItemType;

/**
 * Deserializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class CreateSnapshotMessageDeserializer implements MessageDeserializer<CreateSnapshotMessage> {
    /**
     * One builder per deserializer, filled across possibly several readMessage calls. getMessage
     * builds from whatever was set, and it throws if tableNames was never read, because the
     * builder rejects a missing set.
     */
    private final CreateSnapshotMessageBuilder msg;

    /**
     * Constructor.
     */
    CreateSnapshotMessageDeserializer(SnapshotMessagesFactory messageFactory) {
        this.msg = messageFactory.createSnapshotMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<CreateSnapshotMessage> klass() {
        return CreateSnapshotMessage.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CreateSnapshotMessage getMessage() {
        return msg.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        if (!reader.beforeMessageRead())
            return false;

        // The cases fall through on purpose: starting from state 0, a complete read walks all
        // three fields in the order the serializer writes them.
        switch (reader.state()) {
            case 0:
                int snapshotTypeOrdinalValue = reader.readInt("snapshotTypeOrdinal");

                // The field is not complete yet. The state is left unchanged, so the next call
                // reads this field again.
                if (!reader.isLastRead())
                    return false;

                msg.snapshotTypeOrdinal(snapshotTypeOrdinalValue);

                reader.incrementState();
            case 1:
                Set<String> tableNamesValue = reader.readSet("tableNames", MessageCollectionItemType.STRING);

                if (!reader.isLastRead())
                    return false;

                msg.tableNames(tableNamesValue);

                reader.incrementState();
            case 2:
                long timestampLongValue = reader.readLong("timestampLong");

                if (!reader.isLastRead())
                    return false;

                msg.timestampLong(timestampLongValue);

                reader.incrementState();
        }

        return reader.afterMessageRead(CreateSnapshotMessage.class);
    }
}
