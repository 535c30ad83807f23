package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationFactory;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/**
 * This factory creates serializers and deserializers for {@link CatalogMinimumRequiredTimeRequest} messages.
 *
 * @see CatalogMinimumRequiredTimeRequest
 */
public class CatalogMinimumRequiredTimeRequestSerializationFactory implements MessageSerializationFactory<CatalogMinimumRequiredTimeRequest> {
    /** Message factory instance. */
    private final CatalogCompactionMessagesFactory messageFactory;

    /**
     * Creates a new message serialization factory with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    public CatalogMinimumRequiredTimeRequestSerializationFactory(CatalogCompactionMessagesFactory messageFactory) {
        // The factory is kept so that each new deserializer can get a new builder from it.
        this.messageFactory = messageFactory;
    }

    /** {@inheritDoc} */
    @Override
    public MessageDeserializer<CatalogMinimumRequiredTimeRequest> createDeserializer() {
        // A new deserializer is returned on every call, because each one holds its own builder and
        // assembles one message.
        return new CatalogMinimumRequiredTimeRequestDeserializer(messageFactory);
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer<CatalogMinimumRequiredTimeRequest> createSerializer() {
        // The serializer has no state, so every caller gets the same instance.
        return CatalogMinimumRequiredTimeRequestSerializer.INSTANCE;
    }
}
