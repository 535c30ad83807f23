package org.apache.ignite3.internal.secondarystoragebridge.rocksdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.IgniteStringFormatter;
import org.apache.ignite3.internal.rocksdb.ColumnFamily;
import org.apache.ignite3.internal.rocksdb.RocksIteratorAdapter;
import org.apache.ignite3.internal.rocksdb.RocksUtils;
import org.apache.ignite3.internal.schema.BinaryRow;
import org.apache.ignite3.internal.schema.BinaryRowImpl;
import org.apache.ignite3.internal.schema.BinaryTuple;
import org.apache.ignite3.internal.secondarystoragebridge.SecondaryStorageBridgeException;
import org.apache.ignite3.internal.secondarystoragebridge.SecondaryStorageErrorGroup;
import org.apache.ignite3.internal.secondarystoragebridge.TransactionInfo;
import org.apache.ignite3.internal.secondarystoragebridge.UpdatesStorage;
import org.apache.ignite3.internal.storage.BinaryRowAndRowId;
import org.apache.ignite3.internal.storage.RowId;
import org.apache.ignite3.internal.tx.TransactionIds;
import org.apache.ignite3.internal.util.ArrayUtils;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.Cursor;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;
import org.rocksdb.ReadOptions;
import org.rocksdb.ReadTier;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.Slice;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * Implements persistent update storage to keep transactions history on primary replicas.
 *
 * <p>Compound key is a 6-byte array:</p>
 *
 * <table border="1">
 *     <tr>
 *         <th>Field name</th>
 *         <th>Field size</th>
 *         <th>Description</th>
 *         <th>Sort order</th>
 *     </tr>
 *     <tr>
 *         <td><i>tableId</i></td>
 *         <td>4 bytes</td>
 *         <td>Unique table ID.</td>
 *         <td>be</td>
 *     </tr>
 *     <tr>
 *         <td><i>partitionId</i></td>
 *         <td>2 bytes</td>
 *         <td>Unique partition ID</td>
 *         <td>be</td>
 *     </tr>
 * </table>
 *
 * <p>META column family has the following object identifiers:</p>
 *
 * <table border="1">
 *     <tr>
 *         <th>Key suffix flag (1 byte)</th>
 *         <th>Key suffix (optional)</th>
 *         <th>Value</th>
 *     </tr>
 *     <tr>
 *         <td>-</td>
 *         <td>-</td>
 *         <td><i>Last applied raft command index and term</i> (16 bytes)</td>
 *     </tr>
 *     <tr>
 *         <td>1</td>
 *         <td>-</td>
 *         <td><i>Raft group configuration (arbitrary length)</i></td>
 *     </tr>
 *     <tr>
 *         <td>3</td>
 *         <td>-</td>
 *         <td><i>Lease start time(long)</i></td>
 *     </tr>
 * </table>
 *
 * <p>COMMITED TRANSACTIONS CF keys are composite prefix keys, as described by {@link #compositeKeyToBytes(int, short)}, extended
 * with additional 8 bytes to create unique index for each entry:</p>
 *
 * <table border="1">
 *     <tr>
 *         <th>Field name</th>
 *         <th>Field size</th>
 *         <th>Description</th>
 *     </tr>
 *     <tr>
 *         <td><i>prefix</i></td>
 *         <td>6 bytes</td>
 *         <td>Compound key prefix</td>
 *     </tr>
 *     <tr>
 *         <td><i>timestamp</i></td>
 *         <td>8 bytes</td>
 *         <td>Transaction commit timestamp</td>
 *     </tr>
 * </table>
 *
 * <p>COMMITED TRANSACTIONS CF values are 16-byte: MSB and LSB (8 bytes each) of the UUID.</p>
 *
 *
 * <p>DATA CF keys are composite prefix keys, as described by {@link #compositeKeyToBytes(int, short)}, extended with additional 32
 * bytes:</p>
 *
 * <table border="1">
 *     <tr>
 *         <th>Field name</th>
 *         <th>Field size</th>
 *         <th>Description</th>
 *     </tr>
 *     <tr>
 *         <td><i>prefix</i></td>
 *         <td>6 bytes</td>
 *         <td>Compound key prefix</td>
 *     </tr>
 *     <tr>
 *         <td><i>transactionId MSB</i></td>
 *         <td>8 bytes</td>
 *         <td>Transaction ID most significant bits</td>
 *     </tr>
 *     <tr>
 *         <td><i>transactionId LSB</i></td>
 *         <td>8 bytes</td>
 *         <td>Transaction ID least significant bits</td>
 *     </tr>
 *     <tr>
 *         <td><i>rowId MSD(mixed with sign bit)</i></td>
 *         <td>8 bytes</td>
 *         <td>Row ID most significant bits with sign bit flipped</td>
 *     </tr>
 *     <tr>
 *         <td><i>rowId LSD (mixed with sign bit)</i></td>
 *         <td>8 bytes</td>
 *         <td>Row ID least significant bits with sign bit flipped</td>
 *     </tr>
 * </table>
 *  <i>Row ID bytes are sorted separately*
 *
 *
 * <p>DATA CF values are serialized rows: 2-byte schema version followed by the tuple bytes.</p>
 *
 *
 * <p>ONGOING TRANSACTIONS CF keys are composite prefix keys, as described by {@link #compositeKeyToBytes(int, short)}, extended with
 * additional 16 bytes to create unique index for each entry:</p>
 *
 * <table border="1">
 *     <tr>
 *         <th>Field name</th>
 *         <th>Field size</th>
 *         <th>Description</th>
 *     </tr>
 *     <tr>
 *         <td><i>prefix</i></td>
 *         <td>6 bytes</td>
 *         <td>Compound key prefix</td>
 *     </tr>
 *     <tr>
 *         <td><i>timestamp</i></td>
 *         <td>8 bytes</td>
 *         <td>Transaction begin timestamp</td>
 *     </tr>
 *     <tr>
 *         <td><i>padding</i></td>
 *         <td>8 bytes</td>
 *         <td>Zero bytes</td>
 *     </tr>
 * </table>
 *
 * <p>ONGOING TRANSACTIONS CF values are empty.</p>
 */
public class RocksDbUpdatesStorage implements UpdatesStorage, AutoCloseable{
    /**
     * The amount of committed transactions at which the committed storage limit is considered reached.
     */
    public static final int TX_COUNT_THRESHOLD = 10;

    static {
        // The native library must be loaded before any RocksDB object is created, including the
        // writeOpts field.
        RocksDB.loadLibrary();
    }

    /** Big-endian byte order. */
    private static final ByteOrder ORDER = ByteOrder.BIG_ENDIAN;

    /** Table or partition ID size (without partition ID or hash). */
    private static final int TABLE_PARTITION_ID_PREFIX_SIZE = Integer.BYTES + Short.BYTES;

    /** Size of the key for data in partition. */
    private static final int DATA_KEY_SIZE = TABLE_PARTITION_ID_PREFIX_SIZE + 2 * Long.BYTES + 2 * Long.BYTES;

    /** Size of data key prefix, which is used to perform cleanup on snapshot. */
    static final int DATA_KEY_PREFIX_SIZE = TABLE_PARTITION_ID_PREFIX_SIZE + 2 * Long.BYTES;

    /** Size of the committed transaction key. */
    private static final int COMMITTED_TRANSACTIONS_KEY_SIZE = TABLE_PARTITION_ID_PREFIX_SIZE + Long.BYTES;

    /** Size of the committed transaction key prefix, which is used to perform cleanup on snapshot. */
    static final int COMMITTED_TRANSACTIONS_KEY_PREFIX_SIZE = TABLE_PARTITION_ID_PREFIX_SIZE;

    /** Size of the ongoing transactions key. */
    private static final int ONGOING_TRANSACTIONS_KEY_SIZE = TABLE_PARTITION_ID_PREFIX_SIZE + 2 * Long.BYTES;

    /** Size of the ongoing transaction key prefix, which is used to perform cleanup on snapshot. */
    static final int ONGOING_TRANSACTIONS_KEY_PREFIX_SIZE = TABLE_PARTITION_ID_PREFIX_SIZE;

    /** Size of the meta key. */
    private static final int META_KEY_SIZE = TABLE_PARTITION_ID_PREFIX_SIZE;

    /** Key suffix flag for ConfigurationKey. */
    private static final byte CONFIGURATION_KEY_SUFFIX = 1;

    /** Key suffix flag for LeaseKey. */
    private static final byte LEASE_KEY_SUFFIX = 3;

    /** Size of the meta key prefix, which is used in the iterator that cleans out the partition data. */
    static final int META_KEY_PREFIX_SIZE = TABLE_PARTITION_ID_PREFIX_SIZE;

    /** Meta column family. Put committed index here. */
    private final ColumnFamily metaCf;

    /** Data column family. Put updates here. Every key has transaction id related to this update. */
    private final ColumnFamily dataCf;

    /** Committed transaction IDs column family. */
    private final ColumnFamily committedTransactionsCf;

    /** Ongoing(began but not commited) transaction IDs column family. */
    private final ColumnFamily ongoingTransactionsCf;

    private final RocksDbSecondaryStorageBridge storageBridge;

    /** WriteOptions instance with WAL disabled. */
    private final WriteOptions writeOpts = new WriteOptions().setDisableWAL(true);

    /** Table ID. */
    private final int tableId;

    /** Partition ID. */
    private final short partitionId;

    /** Key for the {@link #lastAppliedIndex} and {@link #lastAppliedTerm} field persistence. */
    private final byte[] appliedIndexTermKey;

    /** Key for the raft group configuration persistence. */
    private final byte[] configurationKey;

    /** Key for the lease start time persistence. */
    private final byte[] leaseStartTimeKey;

    /** Last applied index value. */
    private volatile long lastAppliedIndex;

    /** Last applied term value. */
    private volatile long lastAppliedTerm;

    /** Lease start time value. */
    private volatile long leaseStartTime;

    /** Latest persisted raft index. */
    private volatile long persistedIndex;

    /**
     * Guards both timestamp sets, since TreeSet itself is not thread-safe.
     */
    private final Object mux = new Object();

    /**
     * Begin timestamps of ongoing transactions and commit timestamps of committed ones, mirrored
     * from their column families so the range checks need no RocksDB reads.
     */
    private final NavigableSet<HybridTimestamp> ongoingTransactions = new TreeSet<>();
    private final NavigableSet<HybridTimestamp> commitedTransactions = new TreeSet<>();

    /**
     * Constructor.
     *  @param storageBridge Storage bridge.
     * @param tableId Table id.
     * @param partitionId Partition id.
     */
    public RocksDbUpdatesStorage(
        RocksDbSecondaryStorageBridge storageBridge,
            int tableId,
            int partitionId
    ) {
        this.storageBridge = storageBridge;
        this.metaCf = storageBridge.metaColumnFamily();
        this.dataCf = storageBridge.dataColumnFamily();
        this.committedTransactionsCf = storageBridge.committedTransactionsColumnFamily();
        this.ongoingTransactionsCf = storageBridge.ongoingTransactionsColumnFamily();

        this.tableId = tableId;
        // partitionId is narrowed to short. With assertions on, compositeKeyToBytes rejects
        // anything above 32767, since (short) 40000 is -25536.
        this.partitionId = (short) partitionId;

        // The applied index and term key is the bare 6-byte prefix, and the configuration and
        // lease keys add one suffix byte, 1 and 3. All keys are built before the init calls
        // because those reads use them.
        appliedIndexTermKey = compositeKeyToBytes(tableId, (short) partitionId);
        configurationKey = Arrays.copyOf(appliedIndexTermKey, appliedIndexTermKey.length + 1);
        configurationKey[appliedIndexTermKey.length] = CONFIGURATION_KEY_SUFFIX;

        leaseStartTimeKey = Arrays.copyOf(appliedIndexTermKey, appliedIndexTermKey.length + 1);
        leaseStartTimeKey[appliedIndexTermKey.length] = LEASE_KEY_SUFFIX;

        // Restores in-memory state from disk: applied index and term, the lease, then the ongoing
        // and committed timestamp sets.
        initLastApplied();
        initLeaseStartTime();
        initOngoingTransactions();
        initCommitedTransactions();
    }

    private void initLastApplied() {
        byte[] indexAndTerm = readLastApplied();
        // When nothing is stored, index, term and persistedIndex keep their default of 0.
        if (indexAndTerm == null)
            return;
        lastAppliedIndex = ByteUtils.bytesToLong(indexAndTerm, 0);
        lastAppliedTerm = ByteUtils.bytesToLong(indexAndTerm, Long.BYTES);
        // The value was read from the persisted tier, so the persisted index starts equal to the
        // applied index.
        persistedIndex = lastAppliedIndex;
    }

    private void initLeaseStartTime() {
        byte[] leaseStartTimeBytes = readLeaseStartTime();

        if (leaseStartTimeBytes == null)
            leaseStartTime = HybridTimestamp.MIN_VALUE.longValue();
        else
            leaseStartTime = HybridTimestamp.hybridTimestamp(ByteUtils.bytesToLong(leaseStartTimeBytes)).longValue();
    }

    private void initOngoingTransactions() {
        try (Cursor<HybridTimestamp> cursor = createOngoingTransactionCursor()) {
            cursor.forEach(ongoingTransactions::add);
        }
    }

    private void initCommitedTransactions() {
        try (Cursor<TransactionInfo> cursor = getCommittedTransactionIds(HybridTimestamp.MAX_VALUE)) {
            cursor.forEach(item -> commitedTransactions.add(item.commitTimestamp));
        }
    }

    @Override
    public void onNewWrite(
            UUID txId,
            RowId rowId,
            BinaryRow row
    ) {
        assert row != null : "Binary row must contain primary key columns for a key removal or columns values which must be applied to the "
                + "row.";

        // The data row and the ongoing marker are two separate writes. A failure between them
        // leaves the row stored without its marker. Several writes of one transaction share its
        // begin timestamp, so repeating the marker put and the set add changes nothing.
        byte[] txDataKey = txDataKey(txId, rowId);
        byte[] value = serializeRow(row).array();
        HybridTimestamp beginTimestamp = TransactionIds.beginTimestamp(txId);
        byte[] txKey = ongoingTxKey(beginTimestamp);

        try {
            dataCf.put(txDataKey, value);
            ongoingTransactionsCf.put(txKey, ArrayUtils.BYTE_EMPTY_ARRAY);

            // The begin timestamp enters the in-memory set only after both puts succeed.
            synchronized (mux) {
                ongoingTransactions.add(beginTimestamp);
            }
        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to add new write: tableId=%d, partId=%d, txId=%s, rowId=%s",
                    tableId,
                    partitionId,
                    txId,
                    rowId
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.WRITE_ERR,
                    msg,
                    e
            );
        }
    }

    private static ByteBuffer serializeRow(BinaryRow row) {
        // The value is a big-endian 2-byte schema version followed by the tuple slice, with the
        // version cast to short. For example, a 10-byte tuple gives a 12-byte value.
        return ByteBuffer
                .allocate(row.tupleSliceLength() + Short.BYTES)
                .order(ORDER)
                .putShort((short) row.schemaVersion())
                .put(row.tupleSlice());
    }

    /**
     * Reads the layout written by serializeRow, a 2-byte schema version and then the tuple bytes.
     * The rest of the buffer after the version goes to BinaryRowImpl in BinaryTuple order.
     */
    private static BinaryRow deserializeRow(ByteBuffer buffer) {
        assert buffer.order() == ORDER;
        return new BinaryRowImpl(buffer.getShort(), buffer.slice().order(BinaryTuple.ORDER));
    }

    @Override
    public void onTransactionAborted(UUID txId) {
        try {
            byte[] txDataRangeStartKey = txDataRangeStartKey(txId);
            byte[] txDataRangeEndKey = txDataRangeEndKey(txId);

            HybridTimestamp beginTimestamp = TransactionIds.beginTimestamp(txId);
            byte[] ongoingTxKey = ongoingTxKey(beginTimestamp);

            // Removes every data key of the transaction with one range delete, from its 22-byte
            // prefix up to the 39-byte end key.
            dataCf.deleteRange(txDataRangeStartKey, txDataRangeEndKey);

            // The in-memory entry is dropped before the marker delete. If that delete fails, the
            // marker stays on disk and the timestamp reappears in ongoingTransactions when this
            // storage is next constructed.
            synchronized (mux) {
                ongoingTransactions.remove(beginTimestamp);
            }

            ongoingTransactionsCf.delete(ongoingTxKey);

        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to handle transaction abortion: tableId=%d, partId=%d, txId=%s",
                    tableId,
                    partitionId,
                    txId
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.WRITE_ERR,
                    msg,
                    e
            );
        }
    }

    /**
     * Removes all entries from data column family with the given transaction ID.
     *
     * @param writeBatch RocksDB batch for atomic deletion.
     */
    private void deleteTransactionData(WriteBatch writeBatch, UUID txId) throws RocksDBException {
        byte[] txDataRangeStartKey = txDataRangeStartKey(txId);
        byte[] txDataRangeEndKey = txDataRangeEndKey(txId);

        dataCf.deleteRange(writeBatch, txDataRangeStartKey, txDataRangeEndKey);
    }

    private boolean deleteTransactionData(
            WriteBatch writeBatch,
            UUID txId,
            RowId exclusiveRowId
    ) throws RocksDBException {
        byte[] txDataRangeStartKey = txDataRangeStartKey(txId);
        // Incrementing the full key of exclusiveRowId puts the range end just past that row. That
        // row is deleted together with every earlier row of the transaction.
        byte[] txDataRangeEndKey = RocksUtils.incrementPrefix(txDataKey(txId, exclusiveRowId));

        boolean completeTransactionPurge;

        // The check reads the database as it is now, before the batch is written. If no data key
        // lies after the given row, the transaction is purged entirely and its committed entry can
        // go too.
        try (TransactionDataCursor cursor = createTransactionDataCursor(txDataRangeEndKey, txDataRangeEndKey(txId))) {
            completeTransactionPurge = !cursor.hasNext();
        }

        dataCf.deleteRange(writeBatch, txDataRangeStartKey, txDataRangeEndKey);

        return completeTransactionPurge;
    }

    @Override
    public void onTransactionCommitted(UUID txId, HybridTimestamp commitTimestamp) {
        byte[] key = committedTxKey(commitTimestamp);
        byte[] value = uuidToByteArray(txId);

        try {
            // The committed entry is keyed by commit timestamp and holds the transaction ID. The
            // transaction's data rows stay in dataCf until dropTransactionData removes them.
            committedTransactionsCf.put(key, value);

            // Both sets change under one lock, so a reader holding mux sees the transaction either
            // still ongoing or already committed, never halfway between.
            synchronized (mux) {
                ongoingTransactions.remove(TransactionIds.beginTimestamp(txId));
                commitedTransactions.add(commitTimestamp);
            }

            HybridTimestamp beginTimestamp = TransactionIds.beginTimestamp(txId);
            byte[] ongoingTxKey = ongoingTxKey(beginTimestamp);

            ongoingTransactionsCf.delete(ongoingTxKey);
        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to handle transaction commit: tableId=%d, partId=%d, txId=%s, commitTs=%s",
                    tableId,
                    partitionId,
                    txId,
                    commitTimestamp
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.WRITE_ERR,
                    msg,
                    e
            );
        }
    }

    @Override
    public void dropTransactionData(HybridTimestamp upperBoundTimestamp, RowId upperBoundRowId) {
        try(
                WriteOptions writeOpts = new WriteOptions();
                WriteBatch batch = new WriteBatch()
        ) {
            boolean completeTransactionPurge = false;

            // Collects commit timestamps whose data is removed entirely. A partly purged
            // upper-bound transaction is left out, so it still counts in commitedTransactions.
            Set<HybridTimestamp> deletedTransactions = new HashSet<>();

            try (Cursor<TransactionInfo> txIds = getCommittedTransactionIds(upperBoundTimestamp)) {
                while (txIds.hasNext()) {
                    TransactionInfo txInfo = txIds.next();
                    UUID txId = txInfo.txId;
                    HybridTimestamp timestamp = txInfo.commitTimestamp;

                    // The transaction at the upper bound is only purged up to the given row.
                    if (timestamp.equals(upperBoundTimestamp)) {
                        completeTransactionPurge = deleteTransactionData(batch, txId, upperBoundRowId);

                        if (completeTransactionPurge)
                            deletedTransactions.add(timestamp);

                    } else {
                        deleteTransactionData(batch, txId);

                        deletedTransactions.add(timestamp);
                    }
                }
            }

            // The range starts at the bare 6-byte partition prefix, so every committed entry of
            // this partition below the end key is removed, not only those the cursor returned.
            byte[] startKey = committedTxStartKey();
            // When the upper-bound transaction was fully purged, its committed key is incremented
            // so that it falls inside the deletion. Otherwise the end is exclusive and the entry
            // stays, with its remaining rows, for a later call. completeTransactionPurge stays
            // false when no committed transaction has exactly upperBoundTimestamp, so only earlier
            // entries are deleted.
            byte[] endKey = completeTransactionPurge ? RocksUtils.incrementPrefix(committedTxKey(upperBoundTimestamp)) : committedTxKey(upperBoundTimestamp);

            committedTransactionsCf.deleteRange(batch, startKey, endKey);

            // All data and committed-key deletions are applied together in this one batch. The
            // local writeOpts shadows the WAL-disabled field, so the batch is written with default
            // options.
            dataCf.db().write(writeOpts, batch);

            synchronized (mux) {
                // The in-memory set changes only after the batch write succeeds, so a failed write
                // leaves it as it was.
                commitedTransactions.removeAll(deletedTransactions);
            }
        } catch (Exception e) {
            String msg = String.format(
                    "Failed to drop transaction data: tableId=%d, partId=%d, ts=%s",
                    tableId,
                    partitionId,
                    upperBoundTimestamp
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.WRITE_ERR,
                    msg,
                    e
            );
        }
    }

    @Override
    public void dropTransactionData(Collection<TransactionInfo> ids) {
        try(
                WriteOptions writeOpts = new WriteOptions();
                WriteBatch batch = new WriteBatch()
        ) {
            for (TransactionInfo txInfo : ids) {
                UUID txId = txInfo.txId;

                deleteTransactionData(batch, txId);

                // The committed entry at the transaction's commit timestamp is removed in the same
                // batch as its data.
                committedTransactionsCf.delete(batch, committedTxKey(txInfo.commitTimestamp));
            }

            dataCf.db().write(writeOpts, batch);

            synchronized (mux) {
                ids.forEach(txInfo -> commitedTransactions.remove(txInfo.commitTimestamp));
            }
        } catch (Exception e) {
            String msg = String.format(
                    "Failed to drop transaction data: tableId=%d, partId=%d, ts=%s",
                    tableId,
                    partitionId,
                    committedTransactionsCf
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.WRITE_ERR,
                    msg,
                    e
            );
        }
    }

    @Override
    public long lastAppliedIndex() {
        return lastAppliedIndex;
    }

    @Override
    public long lastAppliedTerm() {
        return lastAppliedTerm;
    }

    @Override
    public void lastApplied(long lastAppliedIndex, long lastAppliedTerm) {
        try {
            byte[] indexAndTerm = new byte[2 * Long.BYTES];
            ByteUtils.putLongToBytes(lastAppliedIndex, indexAndTerm, 0);
            ByteUtils.putLongToBytes(lastAppliedTerm, indexAndTerm, Long.BYTES);

            metaCf.put(appliedIndexTermKey, indexAndTerm);

            // The fields change only after the put succeeds. persistedIndex is not touched here.
            this.lastAppliedIndex = lastAppliedIndex;
            this.lastAppliedTerm = lastAppliedTerm;
        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to set last applied index: tableId=%d, partId=%d, idx=%d",
                    tableId,
                    partitionId,
                    lastAppliedIndex
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.WRITE_ERR,
                    msg,
                    e
            );
        }
    }

    @Override
    public void updateConfiguration(long lastAppliedIndex, long lastAppliedTerm, byte[] configuration) {
        // A null configuration throws NullPointerException before anything is written.
        Objects.requireNonNull(configuration, "configuration");

        try (WriteBatch writeBatch = new WriteBatch()) {
            byte[] indexAndTerm = new byte[2 * Long.BYTES];
            ByteUtils.putLongToBytes(lastAppliedIndex, indexAndTerm, 0);
            ByteUtils.putLongToBytes(lastAppliedTerm, indexAndTerm, Long.BYTES);

            writeBatch.put(metaCf.handle(), appliedIndexTermKey, indexAndTerm);

            writeBatch.put(metaCf.handle(), configurationKey, configuration);

            // The WAL-disabled writeOpts field is used, so index, term and configuration become
            // durable only after a memtable flush. The batch still applies all of them together.
            metaCf.db().write(writeOpts, writeBatch);

            // In-memory index and term change only after the write succeeds.
            this.lastAppliedIndex = lastAppliedIndex;
            this.lastAppliedTerm = lastAppliedTerm;

        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to set last applied index: tableId=%d, partId=%d, idx=%d",
                    tableId,
                    partitionId,
                    lastAppliedIndex
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.WRITE_ERR,
                    msg,
                    e
            );
        }
    }

    /**
     * Updates persisted index value.
     *
     * @throws SecondaryStorageBridgeException If failed to read index from the storage.
     */
    void refreshPersistedIndex() throws SecondaryStorageBridgeException {
        // The read goes through PERSISTED_TIER, so persistedIndex catches up with lastAppliedIndex
        // only once the written value is persisted. It reads 0 when nothing is stored.
        persistedIndex = readLastAppliedIndex();
    }

    private long readLastAppliedIndex() {
        byte[] lastApplied = readLastApplied();
        return lastApplied == null ? 0 : ByteUtils.bytesToLong(lastApplied, 0);
    }

    @Override
    public long persistedIndex() {
        return persistedIndex;
    }

    @Override
    public byte @Nullable[] configuration() {
        try {
            return metaCf.db().get(configurationKey);
        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to read configuration from table %d and partition %d",
                    tableId,
                    partitionId
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.READ_ERR,
                    msg,
                    e
            );
        }
    }

    @Override
    public Cursor<TransactionInfo> getCommittedTransactionIds(
            HybridTimestamp lowerBound,
            HybridTimestamp upperBound
    ) {
        return createCommittedTransactionsCursor(lowerBound, upperBound);
    }

    @Override
    public Cursor<BinaryRowAndRowId> getTransactionData(UUID txId, @Nullable RowId rowId) {
        return createTransactionDataCursor(txId, rowId);
    }

    @Override
    public CompletableFuture<Void> flush() {
        return storageBridge.flush();
    }

    @Override
    public void updateLease(long leaseStartTime) {
        // Repeating the current lease start time returns without a write. Any other value must be
        // strictly greater, and that is checked only when assertions are enabled.
        if (leaseStartTime == this.leaseStartTime) {
            return;
        }

        assert leaseStartTime > this.leaseStartTime :
                IgniteStringFormatter.format(
                        "Updated lease start time should be greater than current [current={}, updated={}]",
                        this.leaseStartTime,
                        leaseStartTime
                );

        try {
            byte[] leaseStartTimeBytes = new byte[Long.BYTES];
            ByteUtils.putLongToBytes(leaseStartTime, leaseStartTimeBytes, 0);

            metaCf.put(leaseStartTimeKey, leaseStartTimeBytes);

            this.leaseStartTime = leaseStartTime;
        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to set lease start time: tableId=%d, partId=%d, leaseStartTime=%d",
                    tableId,
                    partitionId,
                    leaseStartTime
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.WRITE_ERR,
                    msg,
                    e
            );
        }
    }

    @Override
    public long leaseStartTime() {
        return leaseStartTime;
    }

    @Override
    public boolean hasOngoingTransactions(HybridTimestamp upperBound) {
        synchronized (mux) {
            // headSet(upperBound, false) keeps only strictly earlier begin timestamps. A
            // transaction begun exactly at upperBound is not counted.
            return !ongoingTransactions.headSet(upperBound, false).isEmpty();
        }
    }

    @Override
    public boolean isCommitedStorageEmpty(HybridTimestamp lowerBound) {
        synchronized (mux) {
            // tailSet(lowerBound, false) excludes a commit at exactly lowerBound.
            return commitedTransactions.tailSet(lowerBound, false).isEmpty();
        }
    }

    @Override
    public boolean isCommitedStorageLimitReached(HybridTimestamp lowerBound) {
        synchronized (mux) {
            // With TX_COUNT_THRESHOLD at 10, ten commits strictly after lowerBound are enough. A
            // commit at lowerBound itself does not count.
            return commitedTransactions.tailSet(lowerBound, false).size() >= TX_COUNT_THRESHOLD;
        }
    }

    /**
     * Creates a cursor for transactions committed in range [lowerBound; upperBound].
     */
    private CommittedTransactionsCursor createCommittedTransactionsCursor(
            HybridTimestamp lowerBound,
            HybridTimestamp upperBound
    ) {
        // The start key includes lowerBound. Incrementing the end key puts upperBound's own entry
        // inside the exclusive iterate bound, which gives [lowerBound; upperBound].
        byte[] startKey = committedTxKey(lowerBound);
        byte[] endKey = RocksUtils.incrementPrefix(committedTxKey(upperBound));

        // ReadOptions and the slice are owned by the returned cursor and closed with it. The slice
        // has to stay open as long as the iterator uses it.
        Slice upperBoundSlice = endKey != null ? new Slice(endKey) : null;

        ReadOptions rocksOptions = new ReadOptions()
                .setTotalOrderSeek(false)
                .setPrefixSameAsStart(true)
                .setIterateUpperBound(upperBoundSlice);

        RocksIterator it = committedTransactionsCf.newIterator(rocksOptions);

        it.seek(startKey);

        return new CommittedTransactionsCursor(it, rocksOptions, upperBoundSlice);
    }

    /**
     * Creates a cursor to traverse transaction data in the data column family in order of {@link UUID}'s, {@link RowId}.
     *
     * @param txId Transaction's ID.
     * @param exclusiveRowId Row id to start the scan (exclusive).
     *
     * @return Cursor that represents a data stream for the transaction.
     */
    private TransactionDataCursor createTransactionDataCursor(
            UUID txId,
            @Nullable RowId exclusiveRowId
    ) {
        // With a row ID, the start is that row's incremented key, so the row is skipped and the
        // scan resumes after it. With null, the scan starts at the transaction's first row.
        byte[] startKey = exclusiveRowId != null ? RocksUtils.incrementPrefix(txDataKey(txId, exclusiveRowId)) : txDataRangeStartKey(txId);
        byte[] endKey = txDataRangeEndKey(txId);

        return createTransactionDataCursor(startKey, endKey);
    }

    private TransactionDataCursor createTransactionDataCursor(byte[] startKey, byte[] endKey) {
        Slice upperBoundSlice = new Slice(endKey);

        // Total-order seek makes the seek ignore any prefix extractor. The scan is bounded by the
        // exclusive upper-bound slice instead.
        ReadOptions iteratorOpts = new ReadOptions()
                .setTotalOrderSeek(true)
                .setIterateUpperBound(upperBoundSlice);

        RocksIterator it = dataCf.newIterator(iteratorOpts);

        it.seek(startKey);

        return new TransactionDataCursor(it, iteratorOpts, upperBoundSlice);
    }

    OngoingTransactionCursor createOngoingTransactionCursor() {
        byte[] startTxKey = ongoingTxStartKey();

        ReadOptions iteratorOpts = new ReadOptions().setPrefixSameAsStart(true);

        RocksIterator it = ongoingTransactionsCf.newIterator(iteratorOpts);

        it.seek(startTxKey);

        return new OngoingTransactionCursor(it, iteratorOpts);
    }

    @Override
    public void close() throws Exception {
        // Only the WAL-disabled options are closed here. The column families come from
        // storageBridge.
        writeOpts.close();
    }

    /** Converts UUID into byte array. */
    private static byte[] uuidToByteArray(UUID uuid) {
        return ByteBuffer.allocate(Long.BYTES * 2).order(ORDER)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    private byte[] committedTxStartKey() {
        // Only the 6-byte table and partition prefix is written. It is used as the inclusive start
        // of a range that covers all of this partition's committed keys.
        return ByteBuffer.allocate(META_KEY_PREFIX_SIZE).order(ORDER)
                .putInt(tableId)
                .putShort(partitionId)
                .array();
    }

    /** Creates key for committed transactions IDs column family. */
    private byte[] committedTxKey(HybridTimestamp timestampKey) {
        // The key is 14 bytes, the 6-byte prefix followed by the commit timestamp. Big-endian
        // encoding keeps non-negative timestamps in time order.
        return ByteBuffer.allocate(COMMITTED_TRANSACTIONS_KEY_SIZE).order(ORDER)
                .putInt(tableId)
                .putShort(partitionId)
                .putLong(timestampKey.longValue())
                .array();
    }

    /**
     * Builds a transaction data key byte array using row ID.
     */
    private byte[] txDataKey(UUID txId, RowId rowId) {
        // Each row ID half is XORed with Long.MIN_VALUE to flip its sign bit, so RocksDB's
        // unsigned byte order matches signed long order: -1 (0xFFFF…) is stored as 0x7FFF… and 0
        // as 0x8000…, so -1 sorts first. Data keys are 38 bytes: 6 prefix, 16 transaction ID, 16
        // row ID.
        return ByteBuffer.allocate(DATA_KEY_SIZE).order(ORDER)
                .putInt(tableId)
                .putShort(partitionId)
                .putLong(txId.getMostSignificantBits())
                .putLong(txId.getLeastSignificantBits())
                .putLong(rowId.mostSignificantBits() ^ Long.MIN_VALUE)
                .putLong(rowId.leastSignificantBits() ^ Long.MIN_VALUE)
                .array();
    }

    /**
     * Creates a start key for ongoing transactions column family based on table and partition ID.
     *
     * @return Byte array containing start key.
     */
    private byte[] ongoingTxStartKey() {
        // This is 22 bytes with everything after the 6-byte prefix zero, meaning timestamp 0 and
        // zero padding. Seeking it lands at or before the partition's first ongoing entry.
        return ByteBuffer.allocate(ONGOING_TRANSACTIONS_KEY_SIZE).order(ORDER)
                .putInt(tableId)
                .putShort(partitionId)
                .array();
    }

    /** Creates key for ongoing transactions column family. */
    private byte[] ongoingTxKey(HybridTimestamp timestamp) {
        // The key is a 6-byte prefix, an 8-byte begin timestamp and 8 zero bytes of padding, 22
        // bytes in all. Big-endian encoding keeps non-negative timestamps in time order.
        return ByteBuffer.allocate(ONGOING_TRANSACTIONS_KEY_SIZE).order(ORDER)
                .putInt(tableId)
                .putShort(partitionId)
                .putLong(timestamp.longValue())
                .array();
    }

    /**
     * Builds transaction data key byte array.
     */
    private byte[] txDataRangeStartKey(UUID txId) {
        // Only table, partition and transaction ID are written, 22 bytes, the same as
        // DATA_KEY_PREFIX_SIZE. As a strict prefix it sorts before every data key of the
        // transaction, so it serves as an inclusive range start.
        return ByteBuffer.allocate(DATA_KEY_PREFIX_SIZE).order(ORDER)
                .putInt(tableId)
                .putShort(partitionId)
                .putLong(txId.getMostSignificantBits())
                .putLong(txId.getLeastSignificantBits())
                .array();
    }

    /**
     * Builds an exclusive upper bound for all data keys of the transaction.
     */
    private byte[] txDataRangeEndKey(UUID txId) {
        // This 39-byte key sorts after every 38-byte data key of the transaction. It shares their
        // 22-byte prefix, and its row ID bytes are all 0xFF. The extra 0xFF byte makes it longer
        // than even a key whose row bytes are all 0xFF, so it works as an exclusive end.
        return ByteBuffer.allocate(1 + DATA_KEY_SIZE).order(ORDER)
                .putInt(tableId)
                .putShort(partitionId)
                .putLong(txId.getMostSignificantBits())
                .putLong(txId.getLeastSignificantBits())
                .putLong(-1)
                .putLong(-1)
                .put((byte) -1)
                .array();
    }

    private byte @Nullable[] readLastApplied() {
        // PERSISTED_TIER limits the read to data RocksDB treats as persisted. Writes made with the
        // WAL disabled that are still in the memtable are skipped, so the result can lag
        // lastAppliedIndex.
        try (ReadOptions readOpts = new ReadOptions().setReadTier(ReadTier.PERSISTED_TIER)) {
            return metaCf.get(readOpts, appliedIndexTermKey);
        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to read last applied index and term: tableId=%d, partId=%d",
                    tableId,
                    partitionId
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.READ_ERR,
                    msg,
                    e
            );
        }
    }

    private byte @Nullable[] readLeaseStartTime() {
        try (ReadOptions readOpts = new ReadOptions().setReadTier(ReadTier.PERSISTED_TIER)) {
            return metaCf.get(readOpts, leaseStartTimeKey);
        } catch (RocksDBException e) {
            String msg = String.format(
                    "Failed to read lease start time: tableId=%d, partId=%d",
                    tableId,
                    partitionId
            );

            throw new SecondaryStorageBridgeException(
                    SecondaryStorageErrorGroup.READ_ERR,
                    msg,
                    e
            );
        }
    }

    /**
     * A cursor for scanning through committed transactions column family.
     */
    private static class CommittedTransactionsCursor extends RocksIteratorAdapter<TransactionInfo> {
        private final ReadOptions iteratorOpts;
        private final Slice upperBoundSlice;

        private CommittedTransactionsCursor(
                RocksIterator iterator,
                ReadOptions iteratorOpts,
                @Nullable Slice upperBoundSlice
        ) {
            super(iterator);
            this.iteratorOpts = iteratorOpts;
            this.upperBoundSlice = upperBoundSlice;
        }

        @Override
        public void close() {
            super.close();
            RocksUtils.closeAll(iteratorOpts, upperBoundSlice);
        }

        @Override
        protected TransactionInfo decodeEntry(byte[] key, byte[] value) {
            // The value is the transaction ID as two big-endian longs, as written by
            // uuidToByteArray.
            assert value.length == Long.BYTES * 2 : "Expected UUID (16 byte), was " + value.length;

            // The timestamp starts at offset 6, right after the table and partition prefix, which
            // is the value of META_KEY_PREFIX_SIZE.
            long time = ByteUtils.bytesToLong(key, META_KEY_PREFIX_SIZE);
            HybridTimestamp commitTimestamp = HybridTimestamp.hybridTimestamp(time);

            long mostSignificantBits = ByteUtils.bytesToLong(value, 0);
            long leastSignificantBits = ByteUtils.bytesToLong(value, Long.BYTES);
            UUID txId = new UUID(mostSignificantBits, leastSignificantBits);

            return new TransactionInfo(txId, commitTimestamp);
        }
    }

    /**
     * A cursor for scanning through transaction row versions.
     */
    private static class TransactionDataCursor extends RocksIteratorAdapter<BinaryRowAndRowId> {
        private final ReadOptions iteratorOpts;
        private final Slice upperBoundSlice;

        /**
         * Constructor.
         *
         * @param iterator RocksDB data iterator.
         * @param iteratorOpts Options for the iterator. Will be closed together with iterator.
         * @param upperBoundSlice Options for the upper bound of the iterator, meaning this cursor will not read any key that is greater
         *      or equal than this value. Will be closed together with iterator.
         */
        private TransactionDataCursor(
                RocksIterator iterator,
                ReadOptions iteratorOpts,
                Slice upperBoundSlice
        ) {
            super(iterator);
            this.iteratorOpts = iteratorOpts;
            this.upperBoundSlice = upperBoundSlice;
        }

        @Override
        public void close() {
            super.close();

            RocksUtils.closeAll(iteratorOpts, upperBoundSlice);
        }

        @Override
        protected BinaryRowAndRowId decodeEntry(byte[] key, byte[] value) {
            ByteBuffer keyBuffer = ByteBuffer.wrap(key).order(ORDER);

            // Skip tableId.
            keyBuffer.position(keyBuffer.position() + Integer.BYTES);

            // The 2-byte partition field is read as unsigned.
            int partitionId = Short.toUnsignedInt(keyBuffer.getShort());

            // Skip transaction id.
            keyBuffer.position(keyBuffer.position() + Long.BYTES * 2);

            // Undo the sign-bit flip made in txDataKey.
            long mostSignificantBits = keyBuffer.getLong() ^ Long.MIN_VALUE;
            long leastSignificantBits = keyBuffer.getLong() ^ Long.MIN_VALUE;

            RowId rowId = new RowId(partitionId, mostSignificantBits, leastSignificantBits);

            // An empty value decodes to a null row.
            BinaryRow row = value.length == 0
                    ? null
                    : deserializeRow(ByteBuffer.wrap(value).order(ORDER));

            return new BinaryRowAndRowId(row, rowId);
        }
    }

    /**
     * A cursor for scanning through ongoing transactions column family.
     */
    private static class OngoingTransactionCursor extends RocksIteratorAdapter<HybridTimestamp> {
        private final ReadOptions iteratorOpts;

        private OngoingTransactionCursor(
                RocksIterator iterator,
                ReadOptions iteratorOpts
        ) {
            super(iterator);
            this.iteratorOpts = iteratorOpts;
        }

        @Override
        public void close() {
            super.close();
            RocksUtils.closeAll(iteratorOpts);
        }

        @Override
        protected HybridTimestamp decodeEntry(byte[] key, byte[] value) {
            // The begin timestamp sits at offset 6. The trailing 8 padding bytes and the empty
            // value are not read.
            long time = ByteUtils.bytesToLong(key, META_KEY_PREFIX_SIZE);

           return HybridTimestamp.hybridTimestamp(time);
        }
    }

    /**
     * Creates a byte array from the given values.
     *
     * @param tableId Table ID. Key's prefix.
     * @param partitionId Partition ID. Key's prefix.
     * @return Big-endian byte array, that starts with {@code prefix} bytes.
     */
    private static byte[] compositeKeyToBytes(
            int tableId,
            short partitionId
    ) {
        assert tableId >= 0 : tableId;
        assert partitionId >= 0 : partitionId;

        return ByteBuffer.allocate(META_KEY_SIZE).order(ORDER)
                .putInt(tableId)
                .putShort(partitionId)
                .array();
    }

    @VisibleForTesting
    public Set<HybridTimestamp> getOngoingTransactionSet() {
        // Returns the live set, not a copy. The other methods touch this set only under mux.
        return ongoingTransactions;
    }
}
