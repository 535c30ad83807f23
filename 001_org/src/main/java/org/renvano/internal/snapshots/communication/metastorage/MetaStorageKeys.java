package org.renvano.internal.snapshots.communication.metastorage;

import static java.nio.ByteOrder.BIG_ENDIAN;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.ignite3.internal.lang.ByteArray;

/**
 * Builds and parses metastorage keys. A global key is a prefix followed by an 8-byte big-endian
 * ID. A local key adds '.' and the UTF-8 node name, so the local prefix for an ID is a byte prefix
 * of every node's key for that ID.
 */
public class MetaStorageKeys {
    /**
     * Building and parsing must use the same order. Big-endian puts the most significant byte
     * first, so non-negative IDs compare byte by byte in the same order as their values.
     */
    private static final ByteOrder BYTE_UTILS_BYTE_ORDER = BIG_ENDIAN;

    /**
     * One term key per operation ID for all operation types, so a create and a restore with equal
     * IDs map to the same term key.
     */
    private static final byte[] SNAPSHOT_COORDINATOR_TERM_PREFIX = "renvano.snapshot.coordinator.".getBytes(UTF_8);

    //region Create snapshot keys

    private static final ByteArray CREATE_SNAPSHOT_GLOBAL_PREFIX = new ByteArray("renvano.snapshot.create.global.");

    private static final byte[] CREATE_SNAPSHOT_LOCAL_PREFIX = "renvano.snapshot.create.local.".getBytes(UTF_8);

    //endregion

    //region Restore snapshot keys

    private static final ByteArray RESTORE_SNAPSHOT_GLOBAL_PREFIX = new ByteArray("renvano.snapshot.restore.global.");

    private static final byte[] RESTORE_SNAPSHOT_LOCAL_PREFIX = "renvano.snapshot.restore.local.".getBytes(UTF_8);

    private static final ByteArray RESTORE_SNAPSHOT_LOCK_KEY = new ByteArray("renvano.snapshot.restore.lock");

    //endregion

    //region Delete snapshot keys

    private static final ByteArray DELETE_SNAPSHOT_GLOBAL_PREFIX = new ByteArray("renvano.snapshot.delete.global.");

    private static final byte[] DELETE_SNAPSHOT_LOCAL_PREFIX = "renvano.snapshot.delete.local.".getBytes(UTF_8);

    //endregion

    //region Create snapshot keys implementation

    public static ByteArray createSnapshotGlobalStatePrefix() {
        return CREATE_SNAPSHOT_GLOBAL_PREFIX;
    }

    //endregion

    //region Restore snapshot keys implementation

    public static ByteArray restoreSnapshotGlobalStatePrefix() {
        return RESTORE_SNAPSHOT_GLOBAL_PREFIX;
    }

    //endregion

    //region Delete snapshot keys implementation

    public static ByteArray deleteSnapshotGlobalStatePrefix() {
        return DELETE_SNAPSHOT_GLOBAL_PREFIX;
    }

    //endregion

    //region Create key part

    public static ByteArray createSnapshotGlobalStateKey(long snapshotId) {
        return buildKey(CREATE_SNAPSHOT_GLOBAL_PREFIX.bytes(), snapshotId);
    }

    //endregion

    public static ByteArray restoreSnapshotGlobalStateKey(long operationId) {
        return buildKey(RESTORE_SNAPSHOT_GLOBAL_PREFIX.bytes(), operationId);
    }

    public static ByteArray deleteSnapshotGlobalStateKey(long operationId) {
        return buildKey(DELETE_SNAPSHOT_GLOBAL_PREFIX.bytes(), operationId);
    }

    public static ByteArray coordinatorTermKey(long operationId) {
        return buildKey(SNAPSHOT_COORDINATOR_TERM_PREFIX, operationId);
    }

    //region Local snapshot state key prefix

    public static ByteArray createSnapshotLocalStatePrefix(long snapshotId) {
        return buildKey(CREATE_SNAPSHOT_LOCAL_PREFIX, snapshotId);
    }

    public static ByteArray restoreSnapshotLocalStatePrefix(long operationId) {
        return buildKey(RESTORE_SNAPSHOT_LOCAL_PREFIX, operationId);
    }

    public static ByteArray deleteSnapshotLocalStatePrefix(long operationId) {
        return buildKey(DELETE_SNAPSHOT_LOCAL_PREFIX, operationId);
    }

    //endregion

    //region Local snapshot state full key

    public static ByteArray createSnapshotLocalStateKey(long snapshotId, String nodeName) {
        return buildKey(CREATE_SNAPSHOT_LOCAL_PREFIX, snapshotId, nodeName);
    }

    public static ByteArray restoreSnapshotLocalStateKey(long operationId, String nodeName) {
        return buildKey(RESTORE_SNAPSHOT_LOCAL_PREFIX, operationId, nodeName);
    }

    public static ByteArray deleteSnapshotLocalStateKey(long operationId, String nodeName) {
        return buildKey(DELETE_SNAPSHOT_LOCAL_PREFIX, operationId, nodeName);
    }

    //endregion

    private static ByteArray buildKey(byte[] prefix, long id) {
        // Example: the create global prefix is 31 bytes, so its key is 39 bytes, the prefix
        // followed by the ID.
        byte[] key = ByteBuffer.allocate(prefix.length + Long.BYTES).order(BYTE_UTILS_BYTE_ORDER)
                .put(prefix)
                .putLong(id)
                .array();

        return new ByteArray(key);
    }

    private static ByteArray buildKey(byte[] prefix, long id, String nodeName) {
        byte[] nodeNameBytes = nodeName.getBytes(UTF_8);

        // Example: create local prefix (30 bytes), ID (8), '.' (1) and node "n1" (2) make 41
        // bytes. The name is counted in UTF-8 bytes, not chars.
        int keyLength = prefix.length + Long.BYTES + Byte.BYTES + nodeNameBytes.length;

        byte[] key = ByteBuffer.allocate(keyLength).order(BYTE_UTILS_BYTE_ORDER)
                .put(prefix)
                .putLong(id)
                .put((byte) '.')
                .put(nodeNameBytes)
                .array();

        return new ByteArray(key);
    }

    public static String nodeNameFromCreateLocalStateKey(byte[] localStateKey) {
        return nodeNameFromKey(CREATE_SNAPSHOT_LOCAL_PREFIX, localStateKey);
    }

    public static String nodeNameFromRestoreLocalStateKey(byte[] localStateKey) {
        return nodeNameFromKey(RESTORE_SNAPSHOT_LOCAL_PREFIX, localStateKey);
    }

    public static String nodeNameFromDeleteLocalStateKey(byte[] localStateKey) {
        return nodeNameFromKey(DELETE_SNAPSHOT_LOCAL_PREFIX, localStateKey);
    }

    private static String nodeNameFromKey(byte[] prefix, byte[] key) {
        // Skips prefix, ID and '.'. For the create prefix the name starts at byte 39. The prefix
        // itself is not checked. A key shorter than the offset makes the String constructor throw
        // IndexOutOfBoundsException. Dots inside the name are kept, since the offset is fixed.
        int offset = prefix.length + Byte.BYTES + Long.BYTES;

        return new String(key, offset, key.length - offset, UTF_8);
    }

    public static ByteArray restoreSnapshotLockKey() {
        return RESTORE_SNAPSHOT_LOCK_KEY;
    }
}
