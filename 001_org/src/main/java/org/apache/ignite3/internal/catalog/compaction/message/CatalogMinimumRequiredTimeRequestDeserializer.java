/*
 * Reads a catalog minimum-required-time request from a message reader and hands it out through a
 * builder taken from the message factory at construction. The request carries no fields, so
 * readMessage only runs the reader's before and after steps, and getMessage then builds the
 * message.
 */
package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;

/**
 * Network message deserializer for {@link CatalogMinimumRequiredTimeRequest}.
 *
 * @see CatalogMinimumRequiredTimeRequest
 */
class CatalogMinimumRequiredTimeRequestDeserializer implements MessageDeserializer<CatalogMinimumRequiredTimeRequest> {
    /** Message builder. */
    private final CatalogMinimumRequiredTimeRequestBuilder msg;

    /**
     * Creates a new message deserializer with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    CatalogMinimumRequiredTimeRequestDeserializer(CatalogCompactionMessagesFactory messageFactory) {
        // One builder is kept for the life of this deserializer, and every getMessage call builds
        // from it.
        msg = messageFactory.catalogMinimumRequiredTimeRequest();
    }

    /** {@inheritDoc} */
    @Override
    public Class<CatalogMinimumRequiredTimeRequest> klass() {
        return CatalogMinimumRequiredTimeRequest.class;
    }

    /** {@inheritDoc} */
    @Override
    public CatalogMinimumRequiredTimeRequest getMessage() {
        return msg.build();
    }

    /** {@inheritDoc} */
    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        // When the reader is not ready, nothing is read and false tells the caller that the
        // message is not complete yet.
        if (!reader.beforeMessageRead()) {
            return false;
        }

        return reader.afterMessageRead(CatalogMinimumRequiredTimeRequest.class);
    }
}
