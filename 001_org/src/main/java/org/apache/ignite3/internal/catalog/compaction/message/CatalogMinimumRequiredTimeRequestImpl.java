/*
 * Immutable request message with no fields. Its identity is only its group type 14 and message
 * type 0, returned from static constants, and it points to the singleton serializer for writing.
 * Instances come only from the nested builder because the constructor is private. equals and
 * hashCode treat every instance of this exact class as the same.
 */
package org.apache.ignite3.internal.catalog.compaction.message;

import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.tostring.S;

/**
 * Request to obtain minimum required time from cluster members.
 *
 * @see CatalogMinimumRequiredTimeRequest
 */
public class CatalogMinimumRequiredTimeRequestImpl implements CatalogMinimumRequiredTimeRequest, Cloneable {
    /** Group type. */
    public static final short GROUP_TYPE = CatalogCompactionMessageGroup.GROUP_TYPE;

    /** Message type. */
    public static final short TYPE = CatalogCompactionMessageGroup.MINIMUM_REQUIRED_TIME_REQUEST;

    /**
     * Constructor.
     */
    private CatalogMinimumRequiredTimeRequestImpl() {}

    /** {@inheritDoc} */
    @Override
    public MessageSerializer serializer() {
        return CatalogMinimumRequiredTimeRequestSerializer.INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public short groupType() {
        return GROUP_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(CatalogMinimumRequiredTimeRequestImpl.class, this);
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
        // With no fields to compare, any non-null object of exactly this class is equal. A
        // subclass instance is not equal, because getClass is compared rather than instanceof.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = 0;
        
        // The result is the same for every instance, 37 * 0 plus the class hash code, which keeps
        // hashCode consistent with equals above.
        result = (37 * result) + CatalogMinimumRequiredTimeRequestImpl.class.hashCode();
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public CatalogMinimumRequiredTimeRequestImpl clone() {
        try {
            // The class implements Cloneable, so Object.clone does not throw here; the catch turns
            // that unreachable case into an AssertionError instead of a checked exception.
            return (CatalogMinimumRequiredTimeRequestImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates builder for {@link CatalogMinimumRequiredTimeRequest}.
     *
     * @return Message builder.
     */
    public static CatalogMinimumRequiredTimeRequestBuilder builder() {
        return new Builder();
    }

    /**
     * Message builder for {@link CatalogMinimumRequiredTimeRequest}.
     */
    @SuppressWarnings({"AssignmentOrReturnOfFieldWithMutableType", "ReturnOfCollectionOrArrayField"})
    private static class Builder implements CatalogMinimumRequiredTimeRequestBuilder {
        /** Constructor. */
        private Builder() {}

        /** {@inheritDoc} */
        @Override
        public CatalogMinimumRequiredTimeRequest build() {
            return new CatalogMinimumRequiredTimeRequestImpl();
        }
    }
}
