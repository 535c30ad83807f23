/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import org.apache.ignite3.internal.network.NetworkMessage;

/** Writes one kind of message. */
public interface MessageSerializer<M extends NetworkMessage> {
    /** Writes the message; false if the writer must be given more room and the call repeated. */
    boolean writeMessage(M message, MessageWriter writer) throws MessageMappingException;
}
