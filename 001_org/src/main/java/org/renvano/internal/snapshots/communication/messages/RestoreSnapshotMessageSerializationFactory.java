/*
 * Connects restore-snapshot messages to the networking layer's serialization. Every
 * createDeserializer call builds a fresh deserializer and passes it the messages factory.
 * createSerializer returns the same static serializer instance on every call.
 */
package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationFactory;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/**
 * This factory creates serializers and deserializers for {@link RestoreSnapshotMessage} messages.
 *
 * @see RestoreSnapshotMessage
 */
public class RestoreSnapshotMessageSerializationFactory implements MessageSerializationFactory<RestoreSnapshotMessage> {
    /** Message factory instance. */
    private final SnapshotMessagesFactory messageFactory;

    /**
     * Creates a new message serialization factory with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    public RestoreSnapshotMessageSerializationFactory(SnapshotMessagesFactory messageFactory) {
        // Stored only to be passed to each new deserializer; the same factory serves all of them.
        this.messageFactory = messageFactory;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDeserializer<RestoreSnapshotMessage> createDeserializer() {
        return new RestoreSnapshotMessageDeserializer(messageFactory);
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer<RestoreSnapshotMessage> createSerializer() {
        return RestoreSnapshotMessageSerializer.INSTANCE;
    }
}
