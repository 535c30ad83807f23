/*
 * Rebuilds a success response from the network stream; its one field, operationId, is read as a
 * long into a builder from SnapshotMessagesFactory, and getMessage builds the message from that
 * builder.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;

/**
 * Deserializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class SuccessResponseMessageDeserializer implements MessageDeserializer<SuccessResponseMessage> {
    /**
     * The operation id stays 0 in the builder until the read succeeds.
     */
    private final SuccessResponseMessageBuilder msg;

    /**
     * Constructor.
     */
    SuccessResponseMessageDeserializer(SnapshotMessagesFactory messageFactory) {
        this.msg = messageFactory.successResponseMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<SuccessResponseMessage> klass() {
        return SuccessResponseMessage.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SuccessResponseMessage getMessage() {
        return msg.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        if (!reader.beforeMessageRead())
            return false;

        // Only state 0 has work; at any later state the switch does nothing and control goes
        // straight to afterMessageRead.
        switch (reader.state()) {
            case 0:
                long operationIdValue = reader.readLong("operationId");

                // Incomplete read: state stays 0, so the next call reads operationId again.
                if (!reader.isLastRead())
                    return false;

                msg.operationId(operationIdValue);

                reader.incrementState();
        }

        return reader.afterMessageRead(SuccessResponseMessage.class);
    }
}
