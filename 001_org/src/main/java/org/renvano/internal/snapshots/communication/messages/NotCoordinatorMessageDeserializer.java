/*
 * Reads a not-coordinator message, which has no fields, so after the reader's before-read step it
 * goes straight to the after-read check. A false result from either step is returned as it is.
 * getMessage builds a new, empty message from the builder.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;

/**
 * Deserializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class NotCoordinatorMessageDeserializer implements MessageDeserializer<NotCoordinatorMessage> {
    /**
     * A builder with nothing to fill, kept only so getMessage can build.
     */
    private final NotCoordinatorMessageBuilder msg;

    /**
     * Constructor.
     */
    NotCoordinatorMessageDeserializer(SnapshotMessagesFactory messageFactory) {
        this.msg = messageFactory.notCoordinatorMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<NotCoordinatorMessage> klass() {
        return NotCoordinatorMessage.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NotCoordinatorMessage getMessage() {
        return msg.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        if (!reader.beforeMessageRead())
            return false;

        return reader.afterMessageRead(NotCoordinatorMessage.class);
    }
}
