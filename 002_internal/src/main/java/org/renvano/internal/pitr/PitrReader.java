/*
 * Builds the node-local recovery request for a started operation and hands it to RecoveryManager.
 * recover rejects timestamps below the low watermark. It then collects one fragment per recovered
 * table, mapping the temporary table's id to an MvPartitionDataProvider that reads the original
 * table at the requested timestamp over partitions calculated for this node. RecoveryManager
 * receives a table resolver and the truncateRaftLog hook. That hook waits until the partition
 * storage has applied at least one index, resolves the partition replica and takes two snapshots
 * on this node.
 */
package org.renvano.internal.pitr;

import static org.apache.ignite3.internal.hlc.HybridTimestamp.hybridTimestamp;
import static org.apache.ignite3.internal.lang.IgniteStringFormatter.format;
import static org.apache.ignite3.internal.util.CompletableFutures.allOfToList;
import static org.apache.ignite3.internal.util.IgniteUtils.inBusyLockAsync;
import static org.apache.ignite3.internal.util.IgniteUtils.newHashMap;
import static org.renvano.internal.pitr.PitrUtils.tmpTableName;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.replicator.Member;
import org.apache.ignite3.internal.replicator.Replica;
import org.apache.ignite3.internal.replicator.TablePartitionId;
import org.apache.ignite3.internal.table.TableImpl;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.internal.util.PendingComparableValuesTracker;
import org.apache.ignite3.network.ClusterNode;
import org.renvano.internal.pitr.exception.PitrException;
import org.renvano.internal.pitr.metastorage.PitrStateContext;
import org.renvano.internal.recovery.PartitionsCalculator;
import org.renvano.internal.recovery.RecoveryManager;
import org.renvano.internal.recovery.RecoveryRequest;
import org.renvano.internal.recovery.TableDataProvider;
import org.renvano.internal.recovery.progress.RecoveryProgressHandler;

/**
 * Builds a {@link RecoveryRequest} that holds:
 * <ol>
 *   <li>A target recovery {@link HybridTimestamp}.</li>
 *   <li>A {@link Map} of temporary table id - {@link TableDataProvider}: these are local partitions
 *   of recovered tables read at the requested timestamp.</li>
 * </ol>
 *
 * <p>The created recovery request is transferred to {@link RecoveryManager#process} method.
 *
 * @see RecoveryManager#process
 */
public class PitrReader {
    private final PitrManagerContext context;

    /**
     * Bound to this node's name, so the partitions it calculates are the ones this node holds.
     */
    private final PartitionsCalculator partitionsCalculator;

    private final RecoveryManager recoveryManager;

    public PitrReader(PitrManagerContext context) {
        this.context = context;
        this.partitionsCalculator = new PartitionsCalculator(context.nodeName(), context.metaStorageManager());
        // Tables are resolved from the table manager's cache and cast to TableImpl. Raft log
        // truncation is delegated back to this class.
        this.recoveryManager = new RecoveryManager(
                tableId -> (TableImpl) context.tableManager().cachedTable(tableId),
                this::truncateRaftLog
        );
    }

    /**
     * Runs inside the operation's busy lock. A null low watermark skips the check. A timestamp
     * equal to the watermark is accepted: with a watermark of 150, a request at 100 throws and a
     * request at 150 proceeds.
     */
    public CompletableFuture<Void> recover(PitrStateContext pitrContext, RecoveryProgressHandler handler) {
        return pitrContext.inBusyLockAsync(() -> {
            HybridTimestamp requestedTs = hybridTimestamp(pitrContext.state().timestampLong());
            HybridTimestamp lowWatermark = context.lowWatermark().getLowWatermark();

            if (lowWatermark != null && requestedTs.compareTo(lowWatermark) < 0) {
                throw new PitrException(format("Recovery requested at timestamp {} which is below watermark {}", requestedTs, lowWatermark));
            }

            CompletableFuture<RecoveryRequest> requestFuture = createRecoveryRequest(pitrContext, handler);

            // process runs on the thread pool only after every fragment is ready, and its return
            // value is discarded.
            return requestFuture.thenAcceptAsync(recoveryManager::process, context.threadPool());
        });
    }

    /**
     * The request timestamp is the clock's current time, because the requested timestamp is
     * already built into each data provider. Row upgraders are empty, the batch size comes from
     * the storage update configuration and lastInChain is true.
     */
    private CompletableFuture<RecoveryRequest> createRecoveryRequest(PitrStateContext pitrContext, RecoveryProgressHandler handler) {
        CompletableFuture<RecoveryRequestFragment>[] futures = recoveryFragments(pitrContext);

        // Completes once all fragment futures complete, and fails if any of them fails.
        return allOfToList(futures)
                .thenApply(fragments -> {
                    Map<Integer, TableDataProvider> providers = newHashMap(fragments.size());
                    for (RecoveryRequestFragment fragment : fragments) {
                        providers.put(fragment.tmpTableId, fragment.tableDataProvider);
                    }

                    return RecoveryRequest.builder()
                            .id(pitrContext.state().operationId())
                            .tablesProvider(providers)
                            .rowUpgraders(Collections.emptyMap())
                            .timestampToRecovery(context.clock().now())
                            .threadPool(context.threadPool())
                            .recoveryBatchSize(context.storageUpdateConfiguration().batchByteLength().value())
                            .lastInChain(true)
                            .handler(handler)
                            .build();
                });
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<RecoveryRequestFragment>[] recoveryFragments(PitrStateContext pitrContext) {
        // Using latest catalog version to take latest table descriptor (with the latest version of schema).
        int latestCatalogVersion = context.catalogManager().latestCatalogVersion();
        Catalog latestCatalog = context.catalogManager().catalog(latestCatalogVersion);
        long requestedTs = pitrContext.state().timestampLong();
        // This is the same version prepare derived from the operation timestamp, so source
        // descriptors match the tables whose existence was checked there.
        int requestedCatalogVersion = context.catalogManager().activeCatalogVersion(requestedTs);
        Catalog requestedCatalog = context.catalogManager().catalog(requestedCatalogVersion);

        return pitrContext.tables().stream().map(tableName -> {
            String schema = tableName.schema();
            String name = tableName.name();
            String tempTableName = tmpTableName(name);
            // The source descriptor comes from the requested catalog, while the temporary table
            // exists only in catalogs created after the temp-table command, hence the latest
            // catalog.
            CatalogTableDescriptor tableDescriptor = requestedCatalog.schema(schema).table(name);
            CatalogTableDescriptor tempTableDescriptor = latestCatalog.schema(schema).table(tempTableName);

            assert tableDescriptor != null : format("Table not found: {}", name);
            assert tempTableDescriptor != null : format("Temp table not found: {}", tempTableName);

            // Data is read from the original table by its id, and only the target is the temporary
            // table.
            TableViewInternal table = context.tableManager().cachedTable(tableDescriptor.id());
            assert table != null: format("Internal table not found: {}", tableDescriptor.name());

            ClusterNode thisNode = context.topology().localMember();

            // Partitions are calculated against the operation's causality token, so every node
            // resolves them against the same meta-storage revision.
            return partitionsCalculator.calculatePartitions(tableDescriptor.id(), pitrContext.causalityToken())
                    .thenApply(partitions -> {
                        MvPartitionDataProvider dataProvider = new MvPartitionDataProvider(
                                table,
                                requestedTs,
                                thisNode,
                                partitions
                        );
                        // Keying the fragment by the temporary table id makes RecoveryManager
                        // write the recovered rows into the temporary table.
                        return new RecoveryRequestFragment(tempTableDescriptor.id(), dataProvider);
                    });
        }).toArray(CompletableFuture[]::new);
    }

    /**
     * A hook passed to {@link RecoveryManager} to truncate a raft log of a partition.
     */
    private CompletableFuture<Void> truncateRaftLog(int tableId, int partitionId) {
        // The order matters: wait for a non-empty log, resolve the replica for the table and
        // partition, then snapshot. Each step re-enters the busy lock.
        return awaitNonEmptyLog(tableId, partitionId)
                .thenCompose(v -> inBusyLockAsync(context.busyLock(), () -> {
                    TablePartitionId replicationGroupId = new TablePartitionId(tableId, partitionId);
                    return context.replicaManager().replica(replicationGroupId);
                }))
                .thenCompose(this::triggerRaftLogTruncation);
    }

    /**
     * waitFor(1L) completes once the partition's storage index tracker reaches at least 1, that
     * is, after the first log entry has been applied.
     */
    private CompletableFuture<Void> awaitNonEmptyLog(int tableId, int partitionId) {
        return inBusyLockAsync(context.busyLock(), () -> {
            TableViewInternal table = context.tableManager().cachedTable(tableId);
            assert table != null : "Missing table: " + tableId;

            PendingComparableValuesTracker<Long, Void> indexTracker = table.internalTable().getPartitionStorageIndexTracker(partitionId);
            assert indexTracker != null : String.format("Missing index tracker: tableId=%d, partitionId=%d", tableId, partitionId);

            return indexTracker.waitFor(1L);
        });
    }

    private CompletableFuture<Void> triggerRaftLogTruncation(Replica replica) {
        return inBusyLockAsync(context.busyLock(), () -> {
            // Snapshots are taken on this node as a voting member.
            Member member = Member.votingMember(context.nodeName());

            return replica.createSnapshotOn(member).thenCompose(v -> {
                // A second snapshot is taken so that the log is actually truncated.
                return inBusyLockAsync(context.busyLock(), () -> replica.createSnapshotOn(member));
            });
        });
    }

    /**
     * Pairs a temporary table id with the provider of its source data, so the collected fragments
     * can be merged into a single map.
     */
    private static class RecoveryRequestFragment {
        final int tmpTableId;
        final TableDataProvider tableDataProvider;

        RecoveryRequestFragment(int tmpTableId, TableDataProvider tableDataProvider) {
            this.tmpTableId = tmpTableId;
            this.tableDataProvider = tableDataProvider;
        }
    }
}
