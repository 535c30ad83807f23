/*
 * Immutable create-snapshot message that carries a snapshot type ordinal, a set of table names and
 * a timestamp as a long. It reports group 1000 and type 1, the latter matching its Transferable
 * value, so the receiver can pick this message's deserializer. Writing is handed to the shared
 * serializer. Instances come only from the nested builder, which rejects a null table set both
 * when the set is given and at build.
 */
package org.renvano.internal.snapshots.communication.messages;

import java.util.Objects;
import java.util.Set;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;

/** Command message for snapshot create operation. */
public class CreateSnapshotMessageImpl implements CreateSnapshotMessage {
    /** Message type. */
    public static final short TYPE = 1;

    /** Message group type. */
    public static final short GROUP_TYPE = 1000;

    @IgniteToStringInclude
    private final int snapshotTypeOrdinal;

    @IgniteToStringInclude
    private final Set<String> tableNames;

    @IgniteToStringInclude
    private final long timestampLong;

    private CreateSnapshotMessageImpl(int snapshotTypeOrdinal, Set<String> tableNames, long timestampLong) {
        this.snapshotTypeOrdinal = snapshotTypeOrdinal;
        // Kept by reference as the builder passed it; neither this class nor its builder copies
        // the set.
        this.tableNames = tableNames;
        this.timestampLong = timestampLong;
    }

    /** {@inheritDoc} */
    @Override public int snapshotTypeOrdinal() {
        return snapshotTypeOrdinal;
    }

    /** {@inheritDoc} */
    @Override public Set<String> tableNames() {
        return tableNames;
    }

    /** {@inheritDoc} */
    @Override public long timestampLong() {
        return timestampLong;
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer serializer() {
        // Every message returns the same serializer instance, which has no fields, so write
        // progress is kept in the writer rather than here.
        return CreateSnapshotMessageSerializer.INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public short groupType() {
        return GROUP_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public short messageType() {
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(CreateSnapshotMessageImpl.class, this);
    }

    /**
     * Creates builder for {@link CreateSnapshotMessageImpl}.
     *
     * @return CreateSnapshotMessageImpl builder
     */
    public static CreateSnapshotMessageBuilder builder() {
        // Each call yields a fresh builder whose numeric fields start at zero and whose table set
        // is unset.
        return new Builder();
    }

    /**
     * Builder for {@link CreateSnapshotMessageImpl}.
     */
    private static class Builder implements CreateSnapshotMessageBuilder {
        private int snapshotTypeOrdinal;

        private Set<String> tableNames;

        private long timestampLong;

        /** {@inheritDoc} */
        @Override
        public CreateSnapshotMessageBuilder snapshotTypeOrdinal(int snapshotTypeOrdinal) {
            this.snapshotTypeOrdinal = snapshotTypeOrdinal;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public CreateSnapshotMessageBuilder tableNames(Set<String> tableNames) {
            // Fails fast on null here. build checks again, to catch a builder on which tableNames
            // was never called.
            this.tableNames = Objects.requireNonNull(tableNames, "tableNames is not marked @Nullable");

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public CreateSnapshotMessageBuilder timestampLong(long timestampLong) {
            this.timestampLong = timestampLong;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public CreateSnapshotMessage build() {
            // Arguments follow the constructor's order: type ordinal, table names, timestamp.
            return new CreateSnapshotMessageImpl(
                    snapshotTypeOrdinal,
                    Objects.requireNonNull(tableNames, "tableNames is not marked @Nullable"),
                    timestampLong
            );
        }
    }
}
