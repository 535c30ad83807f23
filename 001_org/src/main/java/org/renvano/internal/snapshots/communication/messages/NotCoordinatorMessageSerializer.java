/*
 * Writes a not-coordinator message, which consists only of its header. Once the header is written,
 * whether now or on an earlier call, the message is complete and the method returns true.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;

/**
 * Serializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class NotCoordinatorMessageSerializer implements MessageSerializer<NotCoordinatorMessage> {
    /**
     * Static instance. Use this field to reuse the serializer instance.
     */
    public static final NotCoordinatorMessageSerializer INSTANCE = new NotCoordinatorMessageSerializer();

    private NotCoordinatorMessageSerializer() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean writeMessage(NotCoordinatorMessage msg, MessageWriter writer) throws MessageMappingException {
        // The cast fails for any implementation other than NotCoordinatorMessageImpl.
        NotCoordinatorMessageImpl message = (NotCoordinatorMessageImpl) msg;

        if (!writer.isHeaderWritten()) {
            // 0 reflects that no fields follow the header.
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 0))
                return false;

            writer.onHeaderWritten();
        }

        return true;
    }
}
