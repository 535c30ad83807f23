/*
 * Gives the networking layer a way to write and read create-snapshot messages. Each
 * createDeserializer call returns a new deserializer with its own builder from the messages
 * factory, since reading fills that builder. createSerializer always returns the one shared
 * serializer, which keeps no per-message state.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationFactory;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/**
 * This factory creates serializers and deserializers for {@link CreateSnapshotMessage} messages.
 *
 * @see CreateSnapshotMessage
 */
public class CreateSnapshotMessageSerializationFactory implements MessageSerializationFactory<CreateSnapshotMessage> {
    /** Message factory instance. */
    private final SnapshotMessagesFactory messageFactory;

    /**
     * Creates a new message serialization factory with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    public CreateSnapshotMessageSerializationFactory(SnapshotMessagesFactory messageFactory) {
        // Kept only to pass to each new deserializer; it is not called here.
        this.messageFactory = messageFactory;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDeserializer<CreateSnapshotMessage> createDeserializer() {
        return new CreateSnapshotMessageDeserializer(messageFactory);
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer<CreateSnapshotMessage> createSerializer() {
        return CreateSnapshotMessageSerializer.INSTANCE;
    }
}
