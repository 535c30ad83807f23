package org.renvano.internal.snapshots.communication.messages;

import java.util.Objects;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;

/** Command message for snapshot delete operation. */
public class DeleteSnapshotMessageImpl implements DeleteSnapshotMessage, Cloneable {
    /** Message type. */
    public static final short TYPE = 6;

    /** Message group type. */
    public static final short GROUP_TYPE = 1000;

    /** Target snapshot id. */
    @IgniteToStringInclude
    private final long targetSnapshotId;

    /** Timestamp. */
    @IgniteToStringInclude
    private final long timestampLong;

    /**
     * Private constructor. For internal use only. To create a new instance of {@link DeleteSnapshotMessageImpl}, you should use the
     * {@link DeleteSnapshotMessageImpl#builder()}.
     *
     * @see DeleteSnapshotMessageImpl#builder()
     */
    private DeleteSnapshotMessageImpl(
            long targetSnapshotId,
            long timestampLong
    ) {
        // Stored as given; the builder is the only caller.
        this.targetSnapshotId = targetSnapshotId;
        this.timestampLong = timestampLong;
    }

    /** {@inheritDoc} */
    @Override public long targetSnapshotId() {
        return targetSnapshotId;
    }

    /** {@inheritDoc} */
    @Override public long timestampLong() {
        return timestampLong;
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer serializer() {
        // One shared serializer instance is used for every message of this type.
        return DeleteSnapshotMessageSerializer.INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public short groupType() {
        return GROUP_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(DeleteSnapshotMessageImpl.class, this);
    }

    /** {@inheritDoc} */
    @Override
    public short messageType() {
        // TYPE 6 with GROUP_TYPE 1000 is the registry key; it must stay equal to @Transferable(6)
        // and to the initializer's registration.
        return TYPE;
    }

    /**
     * Checks the current object on equality with the target one.
     *
     * @param other Target object to check.
     * @return {@code true} if these objects are equal; {@code false} otherwise.
     * @see Object#equals(Object)
     */
    @SuppressWarnings({"SimplifiableIfStatement", "EqualsWhichDoesntCheckParameterClass", "ClassIndependentOfModule"})
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        // Exact class check, so a subclass or another DeleteSnapshotMessage implementation never
        // compares equal.
        if (other == null || getClass() != other.getClass())
            return false;

        DeleteSnapshotMessageImpl otherMessage = (DeleteSnapshotMessageImpl) other;

        return targetSnapshotId == otherMessage.targetSnapshotId &&
                timestampLong == otherMessage.timestampLong;
    }

    /**
     * Calculates the hash code.
     *
     * @return A hash code value for the current object.
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result = 0;

        // Hashes the same two fields that equals compares, so equal messages always get equal
        // hashes.
        result = Objects.hash(targetSnapshotId, timestampLong);

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public DeleteSnapshotMessageImpl clone() {
        try {
            // A shallow copy is complete here, because both fields are primitives.
            return (DeleteSnapshotMessageImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Creates builder for {@link DeleteSnapshotMessageImpl}.
     *
     * @return DeleteSnapshotMessageImpl builder
     */
    public static DeleteSnapshotMessageBuilder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link DeleteSnapshotMessageImpl}.
     */
    private static class Builder implements DeleteSnapshotMessageBuilder {
        /** Target snapshot id. */
        private long targetSnapshotId;

        /** Timestamp. */
        private long timestampLong;

        /** {@inheritDoc} */
        @Override
        public DeleteSnapshotMessageBuilder targetSnapshotId(long targetSnapshotId) {
            this.targetSnapshotId = targetSnapshotId;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public DeleteSnapshotMessageBuilder timestampLong(long timestampLong) {
            this.timestampLong = timestampLong;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public long targetSnapshotId() {
            return targetSnapshotId;
        }

        /** {@inheritDoc} */
        @Override
        public long timestampLong() {
            return timestampLong;
        }

        /**
         * Builds a new instance of {@link DeleteSnapshotMessageImpl}.
         *
         * @return DeleteSnapshotMessageImpl instance
         */
        @Override
        public DeleteSnapshotMessage build() {
            // Unset fields are built as 0; nothing here checks that they were set.
            return new DeleteSnapshotMessageImpl(
                    targetSnapshotId,
                    timestampLong
            );
        }
    }
}
