/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import org.apache.ignite3.plugin.extensions.communication.MessageCollectionItemType;

/** Writes one message into a byte array; every write fits. */
public class StreamMessageWriter implements MessageWriter {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private final DataOutputStream out = new DataOutputStream(bytes);

    private boolean headerWritten;

    private int state;

    /** The bytes written so far. */
    public byte[] toByteArray() {
        return bytes.toByteArray();
    }

    @Override
    public boolean writeHeader(short groupType, short messageType, byte fieldCount) {
        return write(() -> {
            out.writeShort(groupType);
            out.writeShort(messageType);
            out.writeByte(fieldCount);
        });
    }

    @Override
    public boolean isHeaderWritten() {
        return headerWritten;
    }

    @Override
    public void onHeaderWritten() {
        headerWritten = true;
    }

    @Override
    public int state() {
        return state;
    }

    @Override
    public void incrementState() {
        state++;
    }

    @Override
    public boolean writeBoolean(String name, boolean val) {
        return write(() -> out.writeBoolean(val));
    }

    @Override
    public boolean writeInt(String name, int val) {
        return write(() -> out.writeInt(val));
    }

    @Override
    public boolean writeLong(String name, long val) {
        return write(() -> out.writeLong(val));
    }

    @Override
    public boolean writeString(String name, String val) {
        return write(() -> writeNullableString(val));
    }

    @Override
    public boolean writeSet(String name, Set<?> set, MessageCollectionItemType itemType) {
        return write(() -> {
            out.writeInt(set == null ? -1 : set.size());
            if (set != null) {
                for (Object item : set) {
                    writeItem(item, itemType);
                }
            }
        });
    }

    private void writeItem(Object item, MessageCollectionItemType itemType) throws IOException {
        switch (itemType) {
            case BYTE:
                out.writeByte((Byte) item);
                break;
            case BOOLEAN:
                out.writeBoolean((Boolean) item);
                break;
            case INT:
                out.writeInt((Integer) item);
                break;
            case LONG:
                out.writeLong((Long) item);
                break;
            case STRING:
                writeNullableString((String) item);
                break;
            case UUID:
                out.writeLong(((UUID) item).getMostSignificantBits());
                out.writeLong(((UUID) item).getLeastSignificantBits());
                break;
            default:
                throw new MessageMappingException("Unsupported item type: " + itemType);
        }
    }

    private void writeNullableString(String val) throws IOException {
        out.writeBoolean(val != null);
        if (val != null) {
            out.writeUTF(val);
        }
    }

    /**
     * Never answers false, unlike the platform's buffer writers, which do so when their buffer is
     * full. An IOException is thrown as MessageMappingException instead, so a caller's retry on
     * false never runs.
     */
    private boolean write(IoAction action) {
        try {
            action.run();
            return true;
        } catch (IOException e) {
            throw new MessageMappingException("Failed to write a message", e);
        }
    }

    @FunctionalInterface
    private interface IoAction {
        void run() throws IOException;
    }
}
