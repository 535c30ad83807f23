/*
 * Maps each snapshot operation kind to its metastorage key builders in MetaStorageKeys: the
 * global-state prefix, a per-operation local-state prefix, the global-state key and a parser that
 * reads a node name back out of a local-state key. Callers pick a constant and use its instance
 * methods instead of choosing the kind-specific builders themselves.
 */
package org.renvano.internal.snapshots.communication.metastorage;

import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotGlobalStateKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotGlobalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.deleteSnapshotGlobalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.restoreSnapshotGlobalStatePrefix;

import java.util.function.Function;

import org.apache.ignite3.internal.lang.ByteArray;

public enum OperationType {
    /**
     * CREATE reaches createSnapshotGlobalStateKey through a private helper that passes the same
     * ID. Its global key is the 31-byte prefix plus the 8-byte ID, 39 bytes in all.
     */
    CREATE(
            createSnapshotGlobalStatePrefix(),
            MetaStorageKeys::createSnapshotLocalStatePrefix,
            OperationType::createSnapshotGlobalStateKeyFromOperationId,
            MetaStorageKeys::nodeNameFromCreateLocalStateKey
    ),
    RESTORE(
            restoreSnapshotGlobalStatePrefix(),
            MetaStorageKeys::restoreSnapshotLocalStatePrefix,
            MetaStorageKeys::restoreSnapshotGlobalStateKey,
            MetaStorageKeys::nodeNameFromRestoreLocalStateKey
    ),
    DELETE(
            deleteSnapshotGlobalStatePrefix(),
            MetaStorageKeys::deleteSnapshotLocalStatePrefix,
            MetaStorageKeys::deleteSnapshotGlobalStateKey,
            MetaStorageKeys::nodeNameFromDeleteLocalStateKey
    );

    private final String metastorageGlobalPrefix;
    private final Function<Long, ByteArray> metastorageLocalPrefixFunction;
    private final Function<Long, ByteArray> metastorageGlobalKeyFunction;
    private final Function<byte[], String> nodeNameFunction;

    OperationType(
            ByteArray metastorageGlobalPrefix,
            Function<Long, ByteArray> metastorageLocalStatePrefix,
            Function<Long, ByteArray> metastorageGlobalKeyFunction,
            Function<byte[], String> nodeNameFunction
    ) {
        // The prefix is kept as a String and turned back into a ByteArray on each call to
        // metastorageGlobalPrefix().
        this.metastorageGlobalPrefix = metastorageGlobalPrefix.toString();
        this.metastorageLocalPrefixFunction = metastorageLocalStatePrefix;
        this.metastorageGlobalKeyFunction = metastorageGlobalKeyFunction;
        this.nodeNameFunction = nodeNameFunction;
    }

    public ByteArray metastorageGlobalPrefix() {
        return ByteArray.fromString(metastorageGlobalPrefix);
    }

    // Takes an operation ID, which is a snapshot ID for create operations.
    public ByteArray metastorageLocalPrefix(long operationId) {
        // The long is boxed for the Function. The result is this kind's local prefix followed by
        // the 8-byte big-endian ID, which begins every node's local-state key for that operation.
        return metastorageLocalPrefixFunction.apply(operationId);
    }

    public ByteArray metastorageGlobalKey(long operationId) {
        return metastorageGlobalKeyFunction.apply(operationId);
    }

    /**
     * Only the length of this kind's local prefix is used to find the name, so the key must come
     * from the same kind. For example, a 41-byte CREATE key yields its last 2 bytes, read as
     * UTF-8.
     */
    public String nodeName(byte[] localStateKey) {
        return nodeNameFunction.apply(localStateKey);
    }

    private static ByteArray createSnapshotGlobalStateKeyFromOperationId(long operationId) {
        return createSnapshotGlobalStateKey(operationId);
    }
}
