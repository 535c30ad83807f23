/*
 * Reads an error response from the network in steps: description first and flag second, the order
 * in which the serializer writes them. The reader's state counts the finished fields. When input
 * runs short, the method returns false and a later call resumes at the unfinished field. Each
 * value goes into the builder as soon as it is complete.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;

/**
 * Deserializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class ErrorResponseMessageDeserializer implements MessageDeserializer<ErrorResponseMessage> {
    /**
     * Lives across the readMessage calls for one message. Building before the description was read
     * throws, because the builder requires a description.
     */
    private final ErrorResponseMessageBuilder msg;

    /**
     * Constructor.
     */
    ErrorResponseMessageDeserializer(SnapshotMessagesFactory messageFactory) {
        this.msg = messageFactory.errorResponseMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<ErrorResponseMessage> klass() {
        return ErrorResponseMessage.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ErrorResponseMessage getMessage() {
        return msg.build();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        if (!reader.beforeMessageRead())
            return false;

        // There are no breaks between cases, so a read that starts at state 0 continues straight
        // on to the flag.
        switch (reader.state()) {
            case 0:
                String errorDescriptionValue = reader.readString("errorDescription");

                if (!reader.isLastRead())
                    return false;

                msg.errorDescription(errorDescriptionValue);

                reader.incrementState();
            case 1:
                boolean isIllegalArgumentValue = reader.readBoolean("isIllegalArgument");

                if (!reader.isLastRead())
                    return false;

                msg.isIllegalArgument(isIllegalArgumentValue);

                reader.incrementState();
        }

        return reader.afterMessageRead(ErrorResponseMessage.class);
    }
}
