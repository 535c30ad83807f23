/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.ignite3.internal.network.NetworkMessage;

/** Serialization factories by group type and message type. */
public class MessageSerializationRegistry {
    private final Map<Integer, MessageSerializationFactory<?>> factories = new ConcurrentHashMap<>();

    /** A registry filled by every {@link MessageSerializationRegistryInitializer} that ServiceLoader finds. */
    public static MessageSerializationRegistry withServiceLoadedInitializers() {
        MessageSerializationRegistry registry = new MessageSerializationRegistry();
        for (MessageSerializationRegistryInitializer initializer : ServiceLoader.load(MessageSerializationRegistryInitializer.class)) {
            initializer.registerFactories(registry);
        }
        return registry;
    }

    /** Registers a factory; a second one for the same types is refused. */
    public MessageSerializationRegistry registerFactory(short groupType, short messageType, MessageSerializationFactory<?> factory) {
        if (factories.putIfAbsent(key(groupType, messageType), factory) != null) {
            throw new MessageMappingException("Message mapping for groupType=" + groupType + ", messageType=" + messageType
                    + " is already defined");
        }
        return this;
    }

    /** A new deserializer for the types. */
    @SuppressWarnings("unchecked")
    public <M extends NetworkMessage> MessageDeserializer<M> createDeserializer(short groupType, short messageType) {
        MessageSerializationFactory<?> factory = factories.get(key(groupType, messageType));
        if (factory == null) {
            throw new MessageMappingException("No serialization factory for groupType=" + groupType + ", messageType=" + messageType);
        }
        return (MessageDeserializer<M>) factory.createDeserializer();
    }

    private static int key(short groupType, short messageType) {
        return (groupType << 16) | (messageType & 0xFFFF);
    }
}
