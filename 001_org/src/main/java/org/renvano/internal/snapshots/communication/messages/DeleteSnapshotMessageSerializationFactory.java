/*
 * Pairs delete-snapshot messages with their serializer and deserializer for the networking layer.
 * Every createDeserializer call makes a new deserializer and hands it the messages factory.
 * createSerializer returns the single static serializer instance on every call.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationFactory;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/**
 * This factory creates serializers and deserializers for {@link DeleteSnapshotMessage} messages.
 *
 * @see DeleteSnapshotMessage
 */
public class DeleteSnapshotMessageSerializationFactory implements MessageSerializationFactory<DeleteSnapshotMessage> {
    /** Message factory instance. */
    private final SnapshotMessagesFactory messageFactory;

    /**
     * Creates a new message serialization factory with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    public DeleteSnapshotMessageSerializationFactory(SnapshotMessagesFactory messageFactory) {
        // Stored only to pass to each deserializer this factory creates; the same factory instance
        // serves every call.
        this.messageFactory = messageFactory;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDeserializer<DeleteSnapshotMessage> createDeserializer() {
        return new DeleteSnapshotMessageDeserializer(messageFactory);
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer<DeleteSnapshotMessage> createSerializer() {
        return DeleteSnapshotMessageSerializer.INSTANCE;
    }
}
