/*
 * Immutable error response that holds a non-null description and a flag marking the failure as an
 * illegal argument. It reports group 1000 and type 3, the latter equal to its Transferable value,
 * which lets the receiver choose the matching deserializer. Writing is delegated to the shared
 * serializer. Only the nested builder creates instances.
 */
package org.renvano.internal.snapshots.communication.messages;

import java.util.Objects;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;

/** Message telling that the coordinator refused or failed to start the Snapshot operation. */
public class ErrorResponseMessageImpl implements ErrorResponseMessage {
    /** Message type. */
    public static final short TYPE = 3;

    /** Message group type. */
    public static final short GROUP_TYPE = 1000;

    @IgniteToStringInclude
    private final String errorDescription;

    @IgniteToStringInclude
    private final boolean isIllegalArgument;

    /**
     * Private, so the builder's null check is the only way in.
     */
    private ErrorResponseMessageImpl(String errorDescription, boolean isIllegalArgument) {
        this.errorDescription = errorDescription;
        this.isIllegalArgument = isIllegalArgument;
    }

    /** {@inheritDoc} */
    @Override public String errorDescription() {
        return errorDescription;
    }

    /** {@inheritDoc} */
    @Override public boolean isIllegalArgument() {
        return isIllegalArgument;
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer serializer() {
        // The same serializer serves every message; it holds no fields of its own.
        return ErrorResponseMessageSerializer.INSTANCE;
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
        return S.toString(ErrorResponseMessageImpl.class, this);
    }

    /**
     * Creates builder for {@link ErrorResponseMessageImpl}.
     *
     * @return ErrorResponseMessageImpl builder
     */
    public static ErrorResponseMessageBuilder builder() {
        // A fresh builder on each call, with no description and the flag false until set.
        return new Builder();
    }

    /**
     * Builder for {@link ErrorResponseMessageImpl}.
     */
    private static class Builder implements ErrorResponseMessageBuilder {
        private String errorDescription;

        private boolean isIllegalArgument;

        /** {@inheritDoc} */
        @Override
        public ErrorResponseMessageBuilder errorDescription(String errorDescription) {
            // Rejects null at once. build repeats the check to cover a builder whose description
            // was never set.
            this.errorDescription = Objects.requireNonNull(errorDescription, "errorDescription is not marked @Nullable");

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ErrorResponseMessageBuilder isIllegalArgument(boolean isIllegalArgument) {
            this.isIllegalArgument = isIllegalArgument;

            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ErrorResponseMessage build() {
            // The flag may be left unset, in which case it goes out as false.
            return new ErrorResponseMessageImpl(
                    Objects.requireNonNull(errorDescription, "errorDescription is not marked @Nullable"),
                    isIllegalArgument
            );
        }
    }
}
