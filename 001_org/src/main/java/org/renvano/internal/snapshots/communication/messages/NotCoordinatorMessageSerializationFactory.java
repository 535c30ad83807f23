/*
 * Gives the networking layer the means to write and read not-coordinator messages. Each
 * createDeserializer call constructs a new deserializer from the messages factory.
 * createSerializer returns the one static serializer every time, since writing keeps its progress
 * in the writer.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationFactory;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/**
 * This factory creates serializers and deserializers for {@link NotCoordinatorMessage} messages.
 *
 * @see NotCoordinatorMessage
 */
public class NotCoordinatorMessageSerializationFactory implements MessageSerializationFactory<NotCoordinatorMessage> {
    /** Message factory instance. */
    private final SnapshotMessagesFactory messageFactory;

    /**
     * Creates a new message serialization factory with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    public NotCoordinatorMessageSerializationFactory(SnapshotMessagesFactory messageFactory) {
        // Kept only to hand to every deserializer created below.
        this.messageFactory = messageFactory;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDeserializer<NotCoordinatorMessage> createDeserializer() {
        return new NotCoordinatorMessageDeserializer(messageFactory);
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer<NotCoordinatorMessage> createSerializer() {
        return NotCoordinatorMessageSerializer.INSTANCE;
    }
}
