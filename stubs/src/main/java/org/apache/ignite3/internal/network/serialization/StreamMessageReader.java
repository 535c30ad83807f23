/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network.serialization;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.plugin.extensions.communication.MessageCollectionItemType;

/** Reads one message written by {@link StreamMessageWriter}. */
public class StreamMessageReader implements MessageReader {
    private final DataInputStream in;

    private final short groupType;

    private final short messageType;

    private int state;

    /** Opens the bytes and reads the message header. */
    public StreamMessageReader(byte[] bytes) {
        in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            groupType = in.readShort();
            messageType = in.readShort();
            in.readByte();
        } catch (IOException e) {
            throw new MessageMappingException("Failed to read a message header", e);
        }
    }

    public short groupType() {
        return groupType;
    }

    public short messageType() {
        return messageType;
    }

    @Override
    public boolean beforeMessageRead() {
        return true;
    }

    @Override
    public boolean afterMessageRead(Class<? extends NetworkMessage> messageClass) {
        return true;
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
    public boolean isLastRead() {
        // Always true here, unlike the platform's buffer readers, which answer false when a field
        // is cut off. This stub has every byte at hand, so input that ends early throws
        // MessageMappingException from the read instead.
        return true;
    }

    @Override
    public boolean readBoolean(String name) {
        return read(in::readBoolean);
    }

    @Override
    public int readInt(String name) {
        return read(in::readInt);
    }

    @Override
    public long readLong(String name) {
        return read(in::readLong);
    }

    @Override
    public String readString(String name) {
        return read(this::readNullableString);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Set<T> readSet(String name, MessageCollectionItemType itemType) {
        return read(() -> {
            int size = in.readInt();
            if (size < 0) {
                return null;
            }
            Set<T> set = new HashSet<>();
            for (int i = 0; i < size; i++) {
                set.add((T) readItem(itemType));
            }
            return set;
        });
    }

    private Object readItem(MessageCollectionItemType itemType) throws IOException {
        switch (itemType) {
            case BYTE:
                return in.readByte();
            case BOOLEAN:
                return in.readBoolean();
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case STRING:
                return readNullableString();
            case UUID:
                return new UUID(in.readLong(), in.readLong());
            default:
                throw new MessageMappingException("Unsupported item type: " + itemType);
        }
    }

    private String readNullableString() throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private <T> T read(IoSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (IOException e) {
            throw new MessageMappingException("Failed to read a message", e);
        }
    }

    @FunctionalInterface
    private interface IoSupplier<T> {
        T get() throws IOException;
    }
}
