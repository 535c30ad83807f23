/*
 * Writes a catalog minimum-required-time response: first the header, then the timestamp as a long.
 * Either step can return false when the writer does not accept it. The writer's header flag and
 * state let a later call continue from the step that did not finish.
 */
package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;

/**
 * Network message serializer for {@link CatalogMinimumRequiredTimeResponse}.
 *
 * @see CatalogMinimumRequiredTimeResponse
 */
class CatalogMinimumRequiredTimeResponseSerializer implements MessageSerializer<CatalogMinimumRequiredTimeResponse> {
    /** Instance of this serializer. */
    public static final CatalogMinimumRequiredTimeResponseSerializer INSTANCE = new CatalogMinimumRequiredTimeResponseSerializer();

    /** Constructor. */
    private CatalogMinimumRequiredTimeResponseSerializer() {}

    /** {@inheritDoc} */
    @Override
    public boolean writeMessage(CatalogMinimumRequiredTimeResponse msg, MessageWriter writer) throws MessageMappingException {
        CatalogMinimumRequiredTimeResponseImpl message = (CatalogMinimumRequiredTimeResponseImpl) msg;

        if (!writer.isHeaderWritten()) {
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 1)) {
                return false;
            }

            writer.onHeaderWritten();
        }

        // State 0 means the timestamp is still to be written. After it succeeds the state
        // advances, so a repeated call writes nothing more and returns true.
        switch (writer.state()) {
            case 0:
                if (!writer.writeLong("timestamp", message.timestamp())) {
                    return false;
                }

                writer.incrementState();

        }

        return true;
    }
}
