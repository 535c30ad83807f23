/*
 * Rebuilds a restore command from the network stream, reading tableNames as a set of strings, then
 * targetSnapshotId, then timestampLong. Each readMessage call resumes at the field given by the
 * reader's state, and getMessage builds the result from the builder once reading is complete.
 */
package org.renvano.internal.snapshots.communication.messages;

import java.util.Set;

import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageMappingException;
import org.apache.ignite3.internal.network.serialization.MessageReader;
import org.apache.ignite3.plugin.extensions.communication.MessageCollectionItemType;

/**
 * Deserializer that supports reflection-free NetworkMessage serialization performed during the network transmission.
 */
class RestoreSnapshotMessageDeserializer implements MessageDeserializer<RestoreSnapshotMessage> {
    /**
     * Filled field by field across calls; build() throws NullPointerException if tableNames was
     * never set.
     */
    private final RestoreSnapshotMessageBuilder msg;

    /**
     * Constructor.
     */
    RestoreSnapshotMessageDeserializer(SnapshotMessagesFactory messageFactory) {
        this.msg = messageFactory.restoreSnapshotMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<RestoreSnapshotMessage> klass() {
        return RestoreSnapshotMessage.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RestoreSnapshotMessage getMessage() {
        return msg.build();
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings({"ZeroLengthArrayAllocation", "IfCanBeSwitch"})
    @Override
    public boolean readMessage(MessageReader reader) throws MessageMappingException {
        if (!reader.beforeMessageRead())
            return false;

        // Deliberate fall-through: starting at state 1 skips the table names already stored and
        // reads the two longs in turn.
        switch (reader.state()) {
            case 0:
                Set<String> tableNamesValue = reader.readSet("tableNames", MessageCollectionItemType.STRING);

                // Incomplete set: returns false with state still 0, so the next call starts again
                // at tableNames.
                if (!reader.isLastRead())
                    return false;

                // The builder throws NullPointerException if the reader hands back null here.
                msg.tableNames(tableNamesValue);

                reader.incrementState();
            case 1:
                long targetSnapshotIdValue = reader.readLong("targetSnapshotId");

                if (!reader.isLastRead())
                    return false;

                msg.targetSnapshotId(targetSnapshotIdValue);

                reader.incrementState();
            case 2:
                long timestampLongValue = reader.readLong("timestampLong");

                if (!reader.isLastRead())
                    return false;

                msg.timestampLong(timestampLongValue);

                reader.incrementState();
        }

        return reader.afterMessageRead(RestoreSnapshotMessage.class);
    }
}
