/*
 * Immutable response message carrying one long timestamp, with group type 14 and message type 1
 * taken from static constants and the singleton serializer used for writing. The nested builder
 * holds a mutable timestamp, which stays 0 if it is never set. build copies that value into a new
 * instance through the private constructor. equals and hashCode depend only on the timestamp and
 * the exact class.
 */
package org.apache.ignite3.internal.catalog.compaction.message;

import java.util.Objects;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;

/**
 * Response that contains minimum time required by the node to complete next snapshot for catalog compaction.
 *
 * @see CatalogMinimumRequiredTimeResponse
 */
public class CatalogMinimumRequiredTimeResponseImpl implements CatalogMinimumRequiredTimeResponse, Cloneable {
    /** Group type. */
    public static final short GROUP_TYPE = CatalogCompactionMessageGroup.GROUP_TYPE;

    /** Message type. */
    public static final short TYPE = CatalogCompactionMessageGroup.MINIMUM_REQUIRED_TIME_RESPONSE;

    /** Required time, for catalog compaction purposes. */
    @IgniteToStringInclude
    private final long timestamp;

    /**
     * Constructor.
     *
     * @param timestamp Required time, for catalog compaction purposes.
     */
    private CatalogMinimumRequiredTimeResponseImpl(
            long timestamp
    ) {
        this.timestamp = timestamp;
    }

    /** {@inheritDoc} */
    @Override
    public long timestamp() {
        return timestamp;
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer serializer() {
        return CatalogMinimumRequiredTimeResponseSerializer.INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public short groupType() {
        return GROUP_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(CatalogMinimumRequiredTimeResponseImpl.class, this);
    }

    /** {@inheritDoc} */
    @Override
    public short messageType() {
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Because getClass is compared rather than instanceof, an object of a subclass is never
        // equal to this one, even when it has the same timestamp.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        CatalogMinimumRequiredTimeResponseImpl otherMessage = (CatalogMinimumRequiredTimeResponseImpl) other;
        
        return (timestamp == otherMessage.timestamp);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = 0;
        
        // Objects.hash boxes the long and returns 31 plus its hash. For a timestamp of 5 that is
        // 31 + 5 = 36, and 37 * 0 + 36 leaves 36. Equal timestamps give equal hashes, which
        // matches equals.
        result = (37 * result) + Objects.hash(timestamp);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public CatalogMinimumRequiredTimeResponseImpl clone() {
        try {
            // The only field is a final primitive, so the shallow copy made by Object.clone is a
            // full, independent copy. Cloneable is implemented, so the catch cannot be reached.
            return (CatalogMinimumRequiredTimeResponseImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates builder for {@link CatalogMinimumRequiredTimeResponse}.
     *
     * @return Message builder.
     */
    public static CatalogMinimumRequiredTimeResponseBuilder builder() {
        return new Builder();
    }

    /**
     * Message builder for {@link CatalogMinimumRequiredTimeResponse}.
     */
    @SuppressWarnings({"AssignmentOrReturnOfFieldWithMutableType", "ReturnOfCollectionOrArrayField"})
    private static class Builder implements CatalogMinimumRequiredTimeResponseBuilder {
        /** Required time, for catalog compaction purposes. */
        private long timestamp;

        /** {@inheritDoc} */
        @Override
        public CatalogMinimumRequiredTimeResponseBuilder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public long timestamp() {
            return timestamp;
        }

        /** {@inheritDoc} */
        @Override
        public CatalogMinimumRequiredTimeResponse build() {
            // Each build call makes a new instance from the current timestamp. The builder can
            // therefore be reused, and later changes to it do not affect messages already built.
            return new CatalogMinimumRequiredTimeResponseImpl(
                    timestamp
            );
        }
    }
}
