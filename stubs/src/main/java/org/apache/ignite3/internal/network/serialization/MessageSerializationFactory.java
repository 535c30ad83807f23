/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import org.apache.ignite3.internal.network.NetworkMessage;

/** Creates the serializer and deserializers of one kind of message. */
public interface MessageSerializationFactory<M extends NetworkMessage> {
    MessageDeserializer<M> createDeserializer();

    MessageSerializer<M> createSerializer();
}
