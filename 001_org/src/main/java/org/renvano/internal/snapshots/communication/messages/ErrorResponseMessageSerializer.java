/*
 * Writes an error response to a writer that may take it over several calls: the header once, then
 * the description, then the flag. The writer's state marks the fields already written, so a false
 * return keeps the rest for the next call with the same writer. A true return means the whole
 * message went out.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;

/**
 * Serializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class ErrorResponseMessageSerializer implements MessageSerializer<ErrorResponseMessage> {
    /**
     * Static instance. Use this field to reuse the serializer instance.
     */
    public static final ErrorResponseMessageSerializer INSTANCE = new ErrorResponseMessageSerializer();

    private ErrorResponseMessageSerializer() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeMessage(ErrorResponseMessage msg, MessageWriter writer) throws MessageMappingException {
        // Only the Impl type is accepted; any other implementation fails the cast.
        ErrorResponseMessageImpl message = (ErrorResponseMessageImpl) msg;

        if (!writer.isHeaderWritten()) {
            // 2 is the count of fields that follow the header.
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 2))
                return false;

            writer.onHeaderWritten();
        }

        switch (writer.state()) {
            case 0:
                if (!writer.writeString("errorDescription", message.errorDescription()))
                    return false;

                writer.incrementState();
            case 1:
                if (!writer.writeBoolean("isIllegalArgument", message.isIllegalArgument()))
                    return false;

                writer.incrementState();
        }

        return true;
    }
}
