/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import java.util.Set;
import org.apache.ignite3.plugin.extensions.communication.MessageCollectionItemType;

/** Writes the fields of a message; each write answers false when it did not fit and must be repeated. */
public interface MessageWriter {
    boolean writeHeader(short groupType, short messageType, byte fieldCount);

    boolean isHeaderWritten();

    void onHeaderWritten();

    int state();

    void incrementState();

    boolean writeBoolean(String name, boolean val);

    boolean writeInt(String name, int val);

    boolean writeLong(String name, long val);

    boolean writeString(String name, String val);

    boolean writeSet(String name, Set<?> set, MessageCollectionItemType itemType);
}
