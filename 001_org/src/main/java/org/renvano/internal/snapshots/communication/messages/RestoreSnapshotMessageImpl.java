package org.renvano.internal.snapshots.communication.messages;

import java.util.Objects;
import java.util.Set;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;

/** Command message for snapshot restore operation. */
public class RestoreSnapshotMessageImpl implements RestoreSnapshotMessage, Cloneable {
    /** Message type. */
    public static final short TYPE = 2;

    /** Message group type. */
    public static final short GROUP_TYPE = 1000;

    /** Table names to be restored from a snapshot. */
    @IgniteToStringInclude
    private final Set<String> tableNames;

    /** Target snapshot id. */
    @IgniteToStringInclude
    private final long targetSnapshotId;

    /** Timestamp. */
    @IgniteToStringInclude
    private final long timestampLong;

    /**
     * Private constructor. For internal use only. To create a new instance of {@link RestoreSnapshotMessageImpl}, you should use the
     * {@link RestoreSnapshotMessageImpl#builder()}.
     *
     * @see RestoreSnapshotMessageImpl#builder()
     */
    private RestoreSnapshotMessageImpl(
            Set<String> tableNames,
            long targetSnapshotId,
            long timestampLong
    ) {
        // The set is kept by reference, not copied; later changes to it show through this message.
        this.tableNames = tableNames;
        this.targetSnapshotId = targetSnapshotId;
        this.timestampLong = timestampLong;
    }

    /** {@inheritDoc} */
    @Override public Set<String> tableNames() {
        // Returns the stored set itself, so callers share it with this message.
        return tableNames;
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
        return RestoreSnapshotMessageSerializer.INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public short groupType() {
        return GROUP_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(RestoreSnapshotMessageImpl.class, this);
    }

    /** {@inheritDoc} */
    @Override
    public short messageType() {
        // TYPE 2 with group 1000 must match @Transferable(2) and the initializer's registration.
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

        // Exact class check: subclasses and other RestoreSnapshotMessage implementations never
        // compare equal.
        if (other == null || getClass() != other.getClass())
            return false;

        RestoreSnapshotMessageImpl otherMessage = (RestoreSnapshotMessageImpl) other;

        // Sets compare by contents; tableNames is non-null for any instance made through the
        // builder.
        return Objects.equals(tableNames, otherMessage.tableNames) &&
                targetSnapshotId == otherMessage.targetSnapshotId &&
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

        // The field order differs from equals, but the same three fields are hashed, so equal
        // messages hash equally.
        result = Objects.hash(targetSnapshotId, timestampLong, tableNames);

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public RestoreSnapshotMessageImpl clone() {
        try {
            // Shallow copy: the clone and the original share one tableNames set.
            return (RestoreSnapshotMessageImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Creates builder for {@link RestoreSnapshotMessageImpl}.
     *
     * @return RestoreSnapshotMessageImpl builder
     */
    public static RestoreSnapshotMessageBuilder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link RestoreSnapshotMessageImpl}.
     */
    private static class Builder implements RestoreSnapshotMessageBuilder {
        /** Table names to be restored from a snapshot. */
        private Set<String> tableNames;

        /** Target snapshot id. */
        private long targetSnapshotId;

        /** Timestamp. */
        private long timestampLong;

        /** {@inheritDoc} */
        @Override
        public RestoreSnapshotMessageBuilder tableNames(Set<String> tableNames) {
            // Null is rejected here at once rather than later in build().
            Objects.requireNonNull(tableNames, "tableNames is not marked @Nullable");
            this.tableNames = tableNames;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public RestoreSnapshotMessageBuilder targetSnapshotId(long targetSnapshotId) {
            this.targetSnapshotId = targetSnapshotId;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public RestoreSnapshotMessageBuilder timestampLong(long timestampLong) {
            this.timestampLong = timestampLong;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public Set<String> tableNames() {
            return tableNames;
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
         * Builds a new instance of {@link RestoreSnapshotMessageImpl}.
         *
         * @return RestoreSnapshotMessageImpl instance
         */
        @Override
        public RestoreSnapshotMessage build() {
            // Checked again, because build() may be called without tableNames ever being set.
            return new RestoreSnapshotMessageImpl(
                    Objects.requireNonNull(tableNames, "tableNames is not marked @Nullable"),
                    targetSnapshotId,
                    timestampLong
            );
        }
    }
}
