/*
 * Writes a catalog minimum-required-time request. The request has no fields, so writing it means
 * writing only the message header through the given writer. The single shared instance holds no
 * state, and any progress is kept in the writer.
 */
package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;

/**
 * Network message serializer for {@link CatalogMinimumRequiredTimeRequest}.
 *
 * @see CatalogMinimumRequiredTimeRequest
 */
class CatalogMinimumRequiredTimeRequestSerializer implements MessageSerializer<CatalogMinimumRequiredTimeRequest> {
    /** Instance of this serializer. */
    public static final CatalogMinimumRequiredTimeRequestSerializer INSTANCE = new CatalogMinimumRequiredTimeRequestSerializer();

    /** Constructor. */
    private CatalogMinimumRequiredTimeRequestSerializer() {}

    /** {@inheritDoc} */
    @Override
    public boolean writeMessage(CatalogMinimumRequiredTimeRequest msg, MessageWriter writer) throws MessageMappingException {
        CatalogMinimumRequiredTimeRequestImpl message = (CatalogMinimumRequiredTimeRequestImpl) msg;

        // The header check lets a repeated call after a false return skip the header once the
        // writer has it. The header's last argument is 0 here, while the response serializer,
        // which writes one field, passes 1.
        if (!writer.isHeaderWritten()) {
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 0)) {
                return false;
            }

            writer.onHeaderWritten();
        }

        return true;
    }
}
