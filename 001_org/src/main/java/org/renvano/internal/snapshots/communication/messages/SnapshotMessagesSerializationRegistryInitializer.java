/*
 * Registers a serialization factory for each of the six snapshot message classes in the network
 * registry, keyed by the group and type constants from each Impl class. All six factories share
 * one SnapshotMessagesFactory created here.
 */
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
        // The factory holds no fields, so one instance can serve every registration below.
        SnapshotMessagesFactory messageFactory = new SnapshotMessagesFactory();

        // Each pair is the GROUP_TYPE and TYPE that the message class writes in its header.
        registry.registerFactory(CreateSnapshotMessageImpl.GROUP_TYPE, CreateSnapshotMessageImpl.TYPE, new CreateSnapshotMessageSerializationFactory(messageFactory));
        // Restore registers under group 1000, type 2; Delete and Success below use types 6 and 5
        // in the same group, so within group 1000 each message needs its own type value.
        registry.registerFactory(RestoreSnapshotMessageImpl.GROUP_TYPE, RestoreSnapshotMessageImpl.TYPE, new RestoreSnapshotMessageSerializationFactory(messageFactory));
        registry.registerFactory(NotCoordinatorMessageImpl.GROUP_TYPE, NotCoordinatorMessageImpl.TYPE, new NotCoordinatorMessageSerializationFactory(messageFactory));
        registry.registerFactory(DeleteSnapshotMessageImpl.GROUP_TYPE, DeleteSnapshotMessageImpl.TYPE, new DeleteSnapshotMessageSerializationFactory(messageFactory));
        registry.registerFactory(ErrorResponseMessageImpl.GROUP_TYPE, ErrorResponseMessageImpl.TYPE, new ErrorResponseMessageSerializationFactory(messageFactory));
        registry.registerFactory(SuccessResponseMessageImpl.GROUP_TYPE, SuccessResponseMessageImpl.TYPE, new SuccessResponseMessageSerializationFactory(messageFactory));
    }
}
