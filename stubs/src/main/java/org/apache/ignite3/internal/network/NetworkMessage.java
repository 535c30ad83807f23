/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;

/** A message sent between nodes. */
public interface NetworkMessage {
    /** Serializer of this message. */
    MessageSerializer<?> serializer();

    /** Message type within its group. */
    short messageType();

    /** Type of the message group. */
    short groupType();
}
