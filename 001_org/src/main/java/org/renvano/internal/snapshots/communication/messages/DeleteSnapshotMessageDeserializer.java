/*
 * Rebuilds a delete command from the network stream, reading targetSnapshotId and then
 * timestampLong into a builder taken from SnapshotMessagesFactory. Reading may span several
 * readMessage calls; the reader's state counter records which field comes next, and getMessage
 * builds the message from the builder.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;

/**
 * Deserializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class DeleteSnapshotMessageDeserializer implements MessageDeserializer<DeleteSnapshotMessage> {
    /**
     * Created once per deserializer and filled field by field; an unset field stays 0.
     */
    private final DeleteSnapshotMessageBuilder msg;

    /**
     * Constructor.
     */
    DeleteSnapshotMessageDeserializer(SnapshotMessagesFactory messageFactory) {
        this.msg = messageFactory.deleteSnapshotMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<DeleteSnapshotMessage> klass() {
        return DeleteSnapshotMessage.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeleteSnapshotMessage getMessage() {
        return msg.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        if (!reader.beforeMessageRead())
            return false;

        // Cases fall through on purpose, so a call resumes at the field the state points to and
        // continues with the rest; this order must match the serializer's write order.
        switch (reader.state()) {
            case 0:
                long targetSnapshotIdValue = reader.readLong("targetSnapshotId");

                // Field not fully available: state stays 0, so the next call reads
                // targetSnapshotId again.
                if (!reader.isLastRead())
                    return false;

                msg.targetSnapshotId(targetSnapshotIdValue);

                reader.incrementState();
            case 1:
                long timestampLongValue = reader.readLong("timestampLong");

                if (!reader.isLastRead())
                    return false;

                msg.timestampLong(timestampLongValue);

                reader.incrementState();
        }

        return reader.afterMessageRead(DeleteSnapshotMessage.class);
    }
}
