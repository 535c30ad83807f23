/*
 * Lets the networking layer write and read error responses. createDeserializer makes a new
 * deserializer on every call, because each one fills its own builder taken from the messages
 * factory. createSerializer hands back the single shared serializer, which holds no state between
 * messages.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationFactory;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/**
 * This factory creates serializers and deserializers for {@link ErrorResponseMessage} messages.
 *
 * @see ErrorResponseMessage
 */
public class ErrorResponseMessageSerializationFactory implements MessageSerializationFactory<ErrorResponseMessage> {
    /** Message factory instance. */
    private final SnapshotMessagesFactory messageFactory;

    /**
     * Creates a new message serialization factory with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    public ErrorResponseMessageSerializationFactory(SnapshotMessagesFactory messageFactory) {
        // Held only to seed each new deserializer with a builder.
        this.messageFactory = messageFactory;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDeserializer<ErrorResponseMessage> createDeserializer() {
        return new ErrorResponseMessageDeserializer(messageFactory);
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer<ErrorResponseMessage> createSerializer() {
        return ErrorResponseMessageSerializer.INSTANCE;
    }
}
