/*
 * Writes a ReadOnlyScanRetrieveBatchReplicaRequest into a MessageWriter in a way that can stop and
 * resume. The writer holds all progress: whether the header is done, and a state number naming the
 * next field. A call that returns false is repeated later and continues at that field. Fields go
 * out in a fixed order, alphabetical by name, and whatever reads them must consume them in that
 * same order.
 */
package org.apache.ignite3.internal.partition.replicator.network.replication;

import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.MessageWriter;

class ReadOnlyScanRetrieveBatchReplicaRequestSerializer implements MessageSerializer<ReadOnlyScanRetrieveBatchReplicaRequest> {
    /**
     * One stateless instance serves every message, because all per-message progress is kept in the
     * writer and not in the serializer.
     */
    public static final ReadOnlyScanRetrieveBatchReplicaRequestSerializer INSTANCE = new ReadOnlyScanRetrieveBatchReplicaRequestSerializer();

    private ReadOnlyScanRetrieveBatchReplicaRequestSerializer() {
    }

    @Override
    public boolean writeMessage(ReadOnlyScanRetrieveBatchReplicaRequest msg, MessageWriter writer) throws MessageMappingException {
        // The cast assumes the message was built as the Impl class, so any other implementation
        // fails here with ClassCastException.
        ReadOnlyScanRetrieveBatchReplicaRequestImpl message = (ReadOnlyScanRetrieveBatchReplicaRequestImpl) msg;

        // The header is written at most once per message. On a resumed call isHeaderWritten is
        // already true, so this block is skipped and writing goes straight to the saved field.
        if (!writer.isHeaderWritten()) {
            // Returning false leaves the header unmarked, so the next call tries the header again;
            // onHeaderWritten runs only after a successful write.
            if (!writer.writeHeader(message.groupType(), message.messageType(), (byte) 14)) {
                return false;
            }

            writer.onHeaderWritten();
        }

        // The cases have no break, so control falls through: a call that enters at state k writes
        // field k and every later field until one write fails. Example: if writeBitSet fails at
        // state 1, the method returns false with the state still 1. The next call skips the
        // header, jumps to case 1, retries columnsToInclude and then carries on through
        // usePrimary.
        switch (writer.state()) {
            case 0:
                if (!writer.writeInt("batchSize", message.batchSize())) {
                    return false;
                }

                // The state advances only after a successful write, which keeps a field from being
                // skipped or written twice when a call resumes.
                writer.incrementState();

            case 1:
                if (!writer.writeBitSet("columnsToInclude", message.columnsToInclude())) {
                    return false;
                }

                writer.incrementState();

            case 2:
                if (!writer.writeString("coordinatorId", message.coordinatorId())) {
                    return false;
                }

                writer.incrementState();

            case 3:
                if (!writer.writeMessage("exactKey", message.exactKey())) {
                    return false;
                }

                writer.incrementState();

            case 4:
                if (!writer.writeInt("flags", message.flags())) {
                    return false;
                }

                writer.incrementState();

            case 5:
                if (!writer.writeMessage("groupId", message.groupId())) {
                    return false;
                }

                writer.incrementState();

            case 6:
                if (!writer.writeBoxedInt("indexToUse", message.indexToUse())) {
                    return false;
                }

                writer.incrementState();

            case 7:
                if (!writer.writeMessage("lowerBoundPrefix", message.lowerBoundPrefix())) {
                    return false;
                }

                writer.incrementState();

            case 8:
                if (!writer.writeHybridTimestamp("readTimestamp", message.readTimestamp())) {
                    return false;
                }

                writer.incrementState();

            case 9:
                if (!writer.writeLong("scanId", message.scanId())) {
                    return false;
                }

                writer.incrementState();

            case 10:
                if (!writer.writeInt("tableId", message.tableId())) {
                    return false;
                }

                writer.incrementState();

            case 11:
                if (!writer.writeUuid("transactionId", message.transactionId())) {
                    return false;
                }

                writer.incrementState();

            case 12:
                if (!writer.writeMessage("upperBoundPrefix", message.upperBoundPrefix())) {
                    return false;
                }

                writer.incrementState();

            case 13:
                if (!writer.writeBoolean("usePrimary", message.usePrimary())) {
                    return false;
                }

                writer.incrementState();

        }

        // Reached only when every field from case 0 through case 13 has been written in this call
        // or in earlier ones.
        return true;
    }
}
