package org.renvano.internal.snapshots.communication.messages;

import java.util.Objects;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;

/** Generic message telling that the Snapshot operation was terminated successfully. */
public class SuccessResponseMessageImpl implements SuccessResponseMessage, Cloneable {
    /** Message type. */
    public static final short TYPE = 5;

    /** Message group type. */
    public static final short GROUP_TYPE = 1000;

    /** Operation id. */
    @IgniteToStringInclude
    private final long operationId;

    /**
     * Private constructor. For internal use only. To create a new instance of {@link SuccessResponseMessageImpl}, you should use the
     * {@link SuccessResponseMessageImpl#builder()}.
     *
     * @see SuccessResponseMessageImpl#builder()
     */
    private SuccessResponseMessageImpl(
            long operationId
    ) {
        this.operationId = operationId;
    }

    /** {@inheritDoc} */
    @Override public long operationId() {
        return operationId;
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer serializer() {
        // One shared serializer instance is used for every message of this type.
        return SuccessResponseMessageSerializer.INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public short groupType() {
        return GROUP_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(SuccessResponseMessageImpl.class, this);
    }

    /** {@inheritDoc} */
    @Override
    public short messageType() {
        // TYPE 5 with group 1000 is the key registered in the initializer and must match
        // @Transferable(5).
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

        // Exact class check; subclasses never compare equal.
        if (other == null || getClass() != other.getClass())
            return false;

        SuccessResponseMessageImpl otherMessage = (SuccessResponseMessageImpl) other;

        return operationId == otherMessage.operationId;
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

        // Hashes the single field that equals compares.
        result = Objects.hash(operationId);

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public SuccessResponseMessageImpl clone() {
        try {
            // A shallow copy is complete here, because the only field is a primitive.
            return (SuccessResponseMessageImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Creates builder for {@link SuccessResponseMessageImpl}.
     *
     * @return SuccessResponseMessageImpl builder
     */
    public static SuccessResponseMessageBuilder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link SuccessResponseMessageImpl}.
     */
    private static class Builder implements SuccessResponseMessageBuilder {
        /** Operation id. */
        private long operationId;

        /** {@inheritDoc} */
        @Override
        public SuccessResponseMessageBuilder operationId(long operationId) {
            this.operationId = operationId;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public long operationId() {
            return operationId;
        }

        /**
         * Builds a new instance of {@link SuccessResponseMessageImpl}.
         *
         * @return SuccessResponseMessageImpl instance
         */
        @Override
        public SuccessResponseMessage build() {
            // operationId is 0 if it was never set.
            return new SuccessResponseMessageImpl(
                    operationId
            );
        }
    }
}
