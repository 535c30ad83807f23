/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import java.util.Set;
import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.plugin.extensions.communication.MessageCollectionItemType;

/** Reads the fields of a message; {@link #isLastRead()} tells whether the last field was read whole. */
public interface MessageReader {
    boolean beforeMessageRead();

    boolean afterMessageRead(Class<? extends NetworkMessage> messageClass);

    int state();

    void incrementState();

    boolean isLastRead();

    boolean readBoolean(String name);

    int readInt(String name);

    long readLong(String name);

    String readString(String name);

    <T> Set<T> readSet(String name, MessageCollectionItemType itemType);
}
