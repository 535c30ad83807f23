/*
 * Plugs SuccessResponseMessage into the network serialization layer, which asks this factory for a
 * serializer and a deserializer of that message. Each createDeserializer call builds a new
 * deserializer around the snapshot message factory given at construction. Every createSerializer
 * call returns the same shared serializer.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationFactory;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/**
 * This factory creates serializers and deserializers for {@link SuccessResponseMessage} messages.
 *
 * @see SuccessResponseMessage
 */
public class SuccessResponseMessageSerializationFactory implements MessageSerializationFactory<SuccessResponseMessage> {
    /** Message factory instance. */
    private final SnapshotMessagesFactory messageFactory;

    /**
     * Creates a new message serialization factory with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    public SuccessResponseMessageSerializationFactory(SnapshotMessagesFactory messageFactory) {
        // Kept for the factory's whole life; every deserializer made later receives this same
        // instance.
        this.messageFactory = messageFactory;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDeserializer<SuccessResponseMessage> createDeserializer() {
        return new SuccessResponseMessageDeserializer(messageFactory);
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer<SuccessResponseMessage> createSerializer() {
        return SuccessResponseMessageSerializer.INSTANCE;
    }
}
