package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationFactory;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/**
 * This factory creates serializers and deserializers for {@link CatalogMinimumRequiredTimeResponse} messages.
 *
 * @see CatalogMinimumRequiredTimeResponse
 */
public class CatalogMinimumRequiredTimeResponseSerializationFactory implements MessageSerializationFactory<CatalogMinimumRequiredTimeResponse> {
    /** Message factory instance. */
    private final CatalogCompactionMessagesFactory messageFactory;

    /**
     * Creates a new message serialization factory with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    public CatalogMinimumRequiredTimeResponseSerializationFactory(CatalogCompactionMessagesFactory messageFactory) {
        // The factory is kept so that each new deserializer can get a new builder from it.
        this.messageFactory = messageFactory;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDeserializer<CatalogMinimumRequiredTimeResponse> createDeserializer() {
        // A new deserializer is returned on every call, because each one holds its own builder and
        // assembles one message.
        return new CatalogMinimumRequiredTimeResponseDeserializer(messageFactory);
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer<CatalogMinimumRequiredTimeResponse> createSerializer() {
        // The serializer has no state, so every caller gets the same instance.
        return CatalogMinimumRequiredTimeResponseSerializer.INSTANCE;
    }
}
