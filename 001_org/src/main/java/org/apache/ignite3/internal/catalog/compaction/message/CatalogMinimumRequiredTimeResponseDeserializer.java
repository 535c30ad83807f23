/*
 * Reads a catalog minimum-required-time response from a message reader, filling a builder from the
 * message factory with the single timestamp field. readMessage can stop part way and return false,
 * and the reader's state tells a later call where to resume.
 */
package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;

/**
 * Network message deserializer for {@link CatalogMinimumRequiredTimeResponse}.
 *
 * @see CatalogMinimumRequiredTimeResponse
 */
class CatalogMinimumRequiredTimeResponseDeserializer implements MessageDeserializer<CatalogMinimumRequiredTimeResponse> {
    /** Message builder. */
    private final CatalogMinimumRequiredTimeResponseBuilder msg;

    /**
     * Creates a new message deserializer with provided message factory.
     *
     * @param messageFactory Message factory instance.
     */
    CatalogMinimumRequiredTimeResponseDeserializer(CatalogCompactionMessagesFactory messageFactory) {
        msg = messageFactory.catalogMinimumRequiredTimeResponse();
    }

    /** {@inheritDoc} */
    @Override
    public Class<CatalogMinimumRequiredTimeResponse> klass() {
        return CatalogMinimumRequiredTimeResponse.class;
    }

    /** {@inheritDoc} */
    @Override
    public CatalogMinimumRequiredTimeResponse getMessage() {
        return msg.build();
    }

    /** {@inheritDoc} */
    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        if (!reader.beforeMessageRead()) {
            return false;
        }

        // State 0 means the timestamp has not been read yet. Once it is stored the state moves
        // past 0, so a later call skips the switch and goes straight to the after-read step.
        switch (reader.state()) {
            case 0:
                long timestamp;

                timestamp = reader.readLong("timestamp");

                // If the long was not fully read, nothing is stored and the state stays at 0, so
                // the next call tries the read again.
                if (!reader.isLastRead()) {
                    return false;
                }

                msg.timestamp(timestamp);

                reader.incrementState();

        }

        return reader.afterMessageRead(CatalogMinimumRequiredTimeResponse.class);
    }
}
