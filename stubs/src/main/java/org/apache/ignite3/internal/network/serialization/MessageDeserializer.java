/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import org.apache.ignite3.internal.network.NetworkMessage;

/** Reads one kind of message. */
public interface MessageDeserializer<M extends NetworkMessage> {
    /** Reads the message; false if more input is needed and the call must be repeated. */
    boolean readMessage(MessageReader reader) throws MessageMappingException;

    /** Class of the message. */
    Class<M> klass();

    /** The message read. */
    M getMessage();
}
