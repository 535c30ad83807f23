/*
 * Registers serialization factories for both catalog compaction messages with a message
 * serialization registry, each under the pair of the group type and that message's type code. The
 * response is registered first and the request second, and both factories share one message
 * factory created on each call.
 */
package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.serialization.MessageSerializationRegistry;
import org.apache.ignite3.internal.network.serialization.MessageSerializationRegistryInitializer;

/**
 * This class is responsible for registering message serialization factories for each message of the catalog compaction group.
 */
public class CatalogCompactionMessagesSerializationRegistryInitializer implements MessageSerializationRegistryInitializer {
    @Override
    public void registerFactories(MessageSerializationRegistry registry) {
        CatalogCompactionMessagesFactory messageFactory = new CatalogCompactionMessagesFactory();

        // Group type 14 with type code 1 maps to the response factory; type code 0 below maps to
        // the request factory.
        registry.registerFactory(
                CatalogCompactionMessageGroup.GROUP_TYPE,
                CatalogCompactionMessageGroup.MINIMUM_REQUIRED_TIME_RESPONSE,
                new CatalogMinimumRequiredTimeResponseSerializationFactory(messageFactory)
        );

        registry.registerFactory(
                CatalogCompactionMessageGroup.GROUP_TYPE,
                CatalogCompactionMessageGroup.MINIMUM_REQUIRED_TIME_REQUEST,
                new CatalogMinimumRequiredTimeRequestSerializationFactory(messageFactory)
        );
    }
}
