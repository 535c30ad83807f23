package org.renvano.internal.snapshots.communication.messages;

import org.apache.ignite3.internal.network.serialization.MessageSerializationRegistry;
import org.apache.ignite3.internal.network.serialization.MessageSerializationRegistryInitializer;

/**
 * Serialization registry initializer for snapshot messages.
 */
public class SnapshotMessagesSerializationRegistryInitializer implements MessageSerializationRegistryInitializer {
    /** {@inheritDoc} */
    @Override
    public void registerFactories(MessageSerializationRegistry registry) {
        // One factory instance is shared by all six serialization factories.
        SnapshotMessagesFactory messageFactory = new SnapshotMessagesFactory();

        // Group 1000 and each type number must equal the GROUP_TYPE and TYPE the message class
        // writes in its header; here the literals 1, 4 and 3 stand for those constants.
        registry.registerFactory((short) 1000, (short) 1, new CreateSnapshotMessageSerializationFactory(messageFactory));
        registry.registerFactory((short) 1000, RestoreSnapshotMessageImpl.TYPE, new RestoreSnapshotMessageSerializationFactory(messageFactory));
        registry.registerFactory((short) 1000, (short) 4, new NotCoordinatorMessageSerializationFactory(messageFactory));
        registry.registerFactory((short) 1000, DeleteSnapshotMessageImpl.TYPE, new DeleteSnapshotMessageSerializationFactory(messageFactory));
        registry.registerFactory((short) 1000, (short) 3, new ErrorResponseMessageSerializationFactory(messageFactory));
        registry.registerFactory((short) 1000, SuccessResponseMessageImpl.TYPE, new SuccessResponseMessageSerializationFactory(messageFactory));
    }
}
