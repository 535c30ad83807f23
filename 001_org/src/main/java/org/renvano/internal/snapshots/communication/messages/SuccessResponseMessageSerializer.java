/*
 * Writes a success response to the network as a header with group 1000 and type 5, followed by
 * operationId as a long, possibly over several calls.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;

/**
 * Serializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class SuccessResponseMessageSerializer implements MessageSerializer<SuccessResponseMessage> {
    /**
     * Static instance. Use this field to reuse the serializer instance.
     */
    public static final SuccessResponseMessageSerializer INSTANCE = new SuccessResponseMessageSerializer();

    private SuccessResponseMessageSerializer() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeMessage(SuccessResponseMessage msg, MessageWriter writer) throws MessageMappingException {
        // Accepts only SuccessResponseMessageImpl; other implementations fail this cast.
        SuccessResponseMessageImpl message = (SuccessResponseMessageImpl) msg;

        // The header flag keeps a resumed call from writing the header twice.
        if (!writer.isHeaderWritten()) {
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 1))
                return false;

            writer.onHeaderWritten();
        }

        // State 0 writes operationId; once the state is incremented, a repeated call writes
        // nothing more and returns true.
        switch (writer.state()) {
            case 0:
                if (!writer.writeLong("operationId", message.operationId()))
                    return false;

                writer.incrementState();
        }

        return true;
    }
}
