/*
 * Holds the data of a read-only replica request that carries a storage operation, and includes a
 * builder that checks the required fields. The storage operation exists in two forms: an object on
 * the sending side and marshalled bytes on the wire. prepareMarshal fills the bytes from the
 * object before the serializer writes them. On the receiving side the deserializer sets only the
 * bytes, and unmarshal then restores the object and drops the bytes. Those two fields are the only
 * non-final ones; every other field is set once by the private constructor.
 */
package org.apache.ignite3.internal.partition.replicator.network.replication;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.Objects;
import java.util.UUID;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.marshal.MarshalledObject;
import org.apache.ignite3.internal.network.serialization.marshal.UserObjectMarshaller;
import org.apache.ignite3.internal.replicator.message.ReplicationGroupIdMessage;
import org.apache.ignite3.internal.storage.operation.StorageOptimizedOperation;
import org.apache.ignite3.internal.tostring.IgniteToStringInclude;
import org.apache.ignite3.internal.tostring.S;

/** Implementation of {@link ReadOnlyStorageOperationReplicaRequest}. */
public class ReadOnlyStorageOperationReplicaRequestImpl implements ReadOnlyStorageOperationReplicaRequest, Cloneable {
    /**
     * Message's group type.
     */
    public static final short GROUP_TYPE = 9;

    /**
     * Message's type.
     */
    public static final short TYPE = 32767;

    /** {@link ReadOnlyStorageOperationReplicaRequest#batchSize}. */
    @IgniteToStringInclude
    private final int batchSize;

    /** {@link ReadOnlyStorageOperationReplicaRequest#coordinatorId}. */
    @IgniteToStringInclude
    private final String coordinatorId;

    /** {@link ReadOnlyStorageOperationReplicaRequest#groupId}. */
    @IgniteToStringInclude
    private final ReplicationGroupIdMessage groupId;

    /** {@link ReadOnlyStorageOperationReplicaRequest#readTimestamp}. */
    @IgniteToStringInclude
    private final HybridTimestamp readTimestamp;

    /** {@link ReadOnlyStorageOperationReplicaRequest#scanId}. */
    @IgniteToStringInclude
    private final long scanId;

    /** {@link ReadOnlyStorageOperationReplicaRequest#storageOperation()}. */
    @IgniteToStringInclude
    private StorageOptimizedOperation storageOperation;

    /** Serialized representation of the storage operation. */
    private byte[] storageOperationByteArray;

    /** {@link ReadOnlyStorageOperationReplicaRequest#transactionId}. */
    @IgniteToStringInclude
    private final UUID transactionId;

    /** {@link ReadOnlyStorageOperationReplicaRequest#usePrimary}. */
    @IgniteToStringInclude
    private final boolean usePrimary;

    /**
     * Constructor.
     *
     * @param batchSize See {@link ReadOnlyStorageOperationReplicaRequest#batchSize}.
     * @param coordinatorId See {@link ReadOnlyStorageOperationReplicaRequest#coordinatorId}.
     * @param groupId See {@link ReadOnlyStorageOperationReplicaRequest#groupId}.
     * @param readTimestamp See {@link ReadOnlyStorageOperationReplicaRequest#readTimestamp}.
     * @param scanId See {@link ReadOnlyStorageOperationReplicaRequest#scanId}.
     * @param storageOperation See {@link ReadOnlyStorageOperationReplicaRequest#storageOperation()}.
     * @param storageOperationByteArray Serialized representation of the storage operation.
     * @param transactionId See {@link ReadOnlyStorageOperationReplicaRequest#transactionId}.
     * @param usePrimary See {@link ReadOnlyStorageOperationReplicaRequest#usePrimary}.
     */
    private ReadOnlyStorageOperationReplicaRequestImpl(
            int batchSize,
            String coordinatorId,
            ReplicationGroupIdMessage groupId,
            HybridTimestamp readTimestamp,
            long scanId,
            StorageOptimizedOperation storageOperation,
            byte[] storageOperationByteArray,
            UUID transactionId,
            boolean usePrimary
    ) {
        this.batchSize = batchSize;
        this.coordinatorId = coordinatorId;
        this.groupId = groupId;
        this.readTimestamp = readTimestamp;
        this.scanId = scanId;
        // At least one form of the operation must be present: the builder path supplies the object
        // and the deserializer path supplies the bytes. Example: a builder given neither
        // storageOperation nor storageOperationByteArray fails here with NullPointerException,
        // because build() passes both without checking them.
        if (storageOperation == null && storageOperationByteArray == null) {
            throw new NullPointerException("storageOperation is not marked @Nullable");
        }
        // Both forms may be stored together. In that case the object is what the getter, equals
        // and hashCode use.
        this.storageOperation = storageOperation;
        this.storageOperationByteArray = storageOperationByteArray;
        this.transactionId = transactionId;
        this.usePrimary = usePrimary;
    }

    /** {@inheritDoc} */
    @Override
    public int batchSize() {
        return batchSize;
    }

    /** {@inheritDoc} */
    @Override
    public String coordinatorId() {
        return coordinatorId;
    }

    /** {@inheritDoc} */
    @Override
    public ReplicationGroupIdMessage groupId() {
        return groupId;
    }

    /** {@inheritDoc} */
    @Override
    public HybridTimestamp readTimestamp() {
        return readTimestamp;
    }

    /** {@inheritDoc} */
    @Override
    public long scanId() {
        return scanId;
    }

    byte[] storageOperationByteArray() {
        // This accessor is package-private so the serializer in the same package can read the
        // bytes. The value is null for a message built from an object until prepareMarshal runs,
        // and null again after unmarshal.
        return storageOperationByteArray;
    }

    /** {@inheritDoc} */
    @Override
    public StorageOptimizedOperation storageOperation() {
        // On a received message this returns null until unmarshal has run.
        return storageOperation;
    }

    /** {@inheritDoc} */
    @Override
    public UUID transactionId() {
        return transactionId;
    }

    /** {@inheritDoc} */
    @Override
    public boolean usePrimary() {
        return usePrimary;
    }

    /** {@inheritDoc} */
    @Override
    public MessageSerializer serializer() {
        // Returns the shared serializer, which casts the message back to this class and reads the
        // bytes through the package-private accessor.
        return ReadOnlyStorageOperationReplicaRequestSerializer.INSTANCE;
    }

    /** {@inheritDoc} */
    @Override
    public short groupType() {
        return GROUP_TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return S.toString(ReadOnlyStorageOperationReplicaRequestImpl.class, this);
    }

    /** {@inheritDoc} */
    @Override
    public short messageType() {
        // Returns TYPE, which equals the value given in the interface's @Transferable annotation.
        return TYPE;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // The check compares getClass rather than using instanceof, so an instance of a subclass
        // never equals an instance of this class.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        ReadOnlyStorageOperationReplicaRequestImpl otherMessage = (ReadOnlyStorageOperationReplicaRequestImpl) other;

        // The operation object is compared but its bytes are not. A received message therefore
        // holds a null storageOperation in this comparison until unmarshal has set it.
        return Objects.equals(coordinatorId, otherMessage.coordinatorId)
                && Objects.equals(groupId, otherMessage.groupId)
                && Objects.equals(readTimestamp, otherMessage.readTimestamp)
                && Objects.equals(storageOperation, otherMessage.storageOperation)
                && Objects.equals(transactionId, otherMessage.transactionId)
                && (batchSize == otherMessage.batchSize) && (scanId == otherMessage.scanId)
                && (usePrimary == otherMessage.usePrimary)
                ;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = 0;

        // Because result starts at 0, this is just Objects.hash over the same fields that equals
        // compares, which keeps the two consistent. The byte array is left out here as well.
        result = 31 * result + Objects.hash(
                batchSize,
                scanId,
                usePrimary,
                coordinatorId,
                groupId,
                readTimestamp,
                storageOperation,
                transactionId
        );

        return result;
    }

    @Override
    public ReadOnlyStorageOperationReplicaRequestImpl clone() {
        try {
            // Object.clone copies fields shallowly, so the clone shares storageOperation, the byte
            // array and every other reference with this message.
            return (ReadOnlyStorageOperationReplicaRequestImpl) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /** The static messages builder. */
    public static ReadOnlyStorageOperationReplicaRequestBuilder builder() {
        // Each call returns a fresh builder whose fields start at their defaults: 0, false and
        // null.
        return new Builder();
    }

    /** The messages builder. */
    private static class Builder implements ReadOnlyStorageOperationReplicaRequestBuilder {
        /** {@link ReadOnlyStorageOperationReplicaRequest#batchSize}. */
        private int batchSize;

        /** {@link ReadOnlyStorageOperationReplicaRequest#coordinatorId}. */
        private String coordinatorId;

        /** {@link ReadOnlyStorageOperationReplicaRequest#groupId}. */
        private ReplicationGroupIdMessage groupId;

        /** {@link ReadOnlyStorageOperationReplicaRequest#readTimestamp}. */
        private HybridTimestamp readTimestamp;

        /** {@link ReadOnlyStorageOperationReplicaRequest#scanId}. */
        private long scanId;

        /** {@link ReadOnlyStorageOperationReplicaRequest#storageOperation}. */
        private StorageOptimizedOperation storageOperation;

        /** Serialized representation of the storage operation. */
        private byte[] storageOperationByteArray;

        /** {@link ReadOnlyStorageOperationReplicaRequest#transactionId}. */
        private UUID transactionId;

        /** {@link ReadOnlyStorageOperationReplicaRequest#usePrimary}. */
        private boolean usePrimary;

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder batchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder coordinatorId(String coordinatorId) {
            // Reference setters reject null at the point of the call, so the error surfaces at the
            // caller. storageOperationByteArray is the one reference setter without this check.
            Objects.requireNonNull(coordinatorId, "coordinatorId is not marked @Nullable");

            this.coordinatorId = coordinatorId;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder groupId(ReplicationGroupIdMessage groupId) {
            Objects.requireNonNull(groupId, "groupId is not marked @Nullable");

            this.groupId = groupId;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder readTimestamp(HybridTimestamp readTimestamp) {
            Objects.requireNonNull(readTimestamp, "readTimestamp is not marked @Nullable");

            this.readTimestamp = readTimestamp;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder scanId(long scanId) {
            this.scanId = scanId;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder storageOperation(StorageOptimizedOperation storageOperation) {
            // Rejecting null here does not make the object mandatory. build() passes
            // storageOperation through unchecked, and the constructor accepts a missing object as
            // long as bytes are set.
            Objects.requireNonNull(storageOperation, "storageOperation is not marked @Nullable");

            this.storageOperation = storageOperation;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder storageOperationByteArray(byte[] storageOperationByteArray) {
            // There is no null check here. The constructor decides whether the object and the
            // bytes together are enough.
            this.storageOperationByteArray = storageOperationByteArray;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder transactionId(UUID transactionId) {
            Objects.requireNonNull(transactionId, "transactionId is not marked @Nullable");

            this.transactionId = transactionId;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequestBuilder usePrimary(boolean usePrimary) {
            this.usePrimary = usePrimary;
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public int batchSize() {
            return this.batchSize;
        }

        /** {@inheritDoc} */
        @Override
        public String coordinatorId() {
            return this.coordinatorId;
        }

        /** {@inheritDoc} */
        @Override
        public ReplicationGroupIdMessage groupId() {
            return this.groupId;
        }

        /** {@inheritDoc} */
        @Override
        public HybridTimestamp readTimestamp() {
            return this.readTimestamp;
        }

        /** {@inheritDoc} */
        @Override
        public long scanId() {
            return this.scanId;
        }

        /** {@inheritDoc} */
        @Override
        public StorageOptimizedOperation storageOperation() {
            return this.storageOperation;
        }

        /** {@inheritDoc} */
        @Override
        public byte[] storageOperationByteArray() {
            return this.storageOperationByteArray;
        }

        /** {@inheritDoc} */
        @Override
        public UUID transactionId() {
            return this.transactionId;
        }

        /** {@inheritDoc} */
        @Override
        public boolean usePrimary() {
            return this.usePrimary;
        }

        /** {@inheritDoc} */
        @Override
        public ReadOnlyStorageOperationReplicaRequest build() {
            // Required fields are checked again here because a setter only checks when it is
            // called, and a field that was never set is still null. Example: a builder given every
            // field except transactionId throws NullPointerException with the message
            // "transactionId is not marked @Nullable". If unset, batchSize, scanId and usePrimary
            // keep their defaults of 0, 0 and false.
            return new ReadOnlyStorageOperationReplicaRequestImpl(batchSize, Objects.requireNonNull(coordinatorId,
                    "coordinatorId is not marked @Nullable"), Objects.requireNonNull(groupId, "groupId is not marked @Nullable"), Objects.requireNonNull(
                    readTimestamp, "readTimestamp is not marked @Nullable"), scanId, storageOperation,
                    storageOperationByteArray, Objects.requireNonNull(transactionId, "transactionId is not marked @Nullable"), usePrimary);
        }
    }

    @Override
    public void prepareMarshal(IntSet usedDescriptors, Object marshallerObj) throws Exception {
        // The marshaller arrives as Object and is cast here, so an argument of any other type
        // fails with ClassCastException.
        UserObjectMarshaller marshaller = (UserObjectMarshaller) marshallerObj;

        // groupId gets its own marshalling pass, which adds the descriptors it uses to the same
        // usedDescriptors set.
        if (groupId != null) {
            groupId.prepareMarshal(usedDescriptors, marshaller);
        }

        // Marshals the operation object, records the descriptor ids it needs in usedDescriptors
        // and keeps the bytes for the serializer. This overwrites any bytes already held, so it
        // must run before the serializer reaches that field.
        MarshalledObject marshalled = marshaller.marshal(storageOperation);
        usedDescriptors.addAll(marshalled.usedDescriptorIds());
        this.storageOperationByteArray = marshalled.bytes();
    }

    @Override
    public void unmarshal(Object marshallerObj, Object descriptorsObj) throws Exception {
        UserObjectMarshaller marshaller = (UserObjectMarshaller) marshallerObj;

        // groupId is unmarshalled with the same marshaller and descriptors before the storage
        // operation.
        if (groupId != null) {
            groupId.unmarshal(marshaller, descriptorsObj);
        }

        // Restores the object from the bytes using the supplied descriptors, then sets the array
        // to null so the object is the only form held. equals and hashCode rely on that object.
        this.storageOperation = (StorageOptimizedOperation) marshaller.unmarshal(storageOperationByteArray, descriptorsObj);
        this.storageOperationByteArray = null;
    }
}
