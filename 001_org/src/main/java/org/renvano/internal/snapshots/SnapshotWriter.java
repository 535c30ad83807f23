/*
 * Tracks which table partitions have a replica started on the local node, and writes a snapshot of
 * those partitions. Replica start and stop events, received through listeners registered in the
 * constructor, add or clear partition ids in a per-table set. createSnapshot creates the snapshot
 * directory and waits until schema metadata is complete up to the snapshot timestamp. It then
 * builds one TableSnapshotWriter for each requested table that has local partitions. The per-table
 * futures are joined into a list of table metas, which is combined with node names and zone views
 * into a SnapshotMeta that is written through the serializer and returned.
 */
package org.renvano.internal.snapshots;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.event.EventListener;
import org.apache.ignite3.internal.replicator.LocalReplicaEvent;
import org.apache.ignite3.internal.replicator.LocalReplicaEventParameters;
import org.apache.ignite3.internal.replicator.TablePartitionId;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.internal.table.distributed.BitSetPartitionSet;
import org.apache.ignite3.internal.table.distributed.PartitionSet;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.network.ClusterNode;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.meta.DescriptorViewFactory;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.renvano.internal.snapshots.meta.TableSchemaView;
import org.renvano.internal.snapshots.meta.TableSnapshotMeta;

class SnapshotWriter {
    private final SnapshotManagerContext context;
    /**
     * Maps a table id to the set of partition ids whose replicas are started on this node. Replica
     * event threads write it and snapshot creation reads it, so every access goes through per-key
     * compute calls.
     */
    private final ConcurrentMap<Integer, PartitionSet> tablePartitionIds = new ConcurrentHashMap<>();

    SnapshotWriter(SnapshotManagerContext context) {
        this.context = context;

        context.replicaManager().listen(LocalReplicaEvent.AFTER_REPLICA_STARTED,
                EventListener.fromConsumer(this::afterReplicaStarted));

        context.replicaManager().listen(LocalReplicaEvent.BEFORE_REPLICA_STOPPED,
                EventListener.fromConsumer(this::beforeReplicaStopped));
    }

    private void afterReplicaStarted(LocalReplicaEventParameters parameters) {
        if (parameters.groupId() instanceof TablePartitionId) {
            TablePartitionId tablePartitionId = (TablePartitionId) parameters.groupId();

            // compute is atomic per key, so concurrent starts of two partitions of the same table
            // cannot lose each other's bit. The set is created lazily for the first partition of a
            // table.
            tablePartitionIds.compute(tablePartitionId.tableId(), (tableId, partitionSet) -> {
                if (partitionSet == null) {
                    partitionSet = new BitSetPartitionSet();
                }

                partitionSet.set(tablePartitionId.partitionId());

                return partitionSet;
            });
        }
    }

    private void beforeReplicaStopped(LocalReplicaEventParameters parameters) {
        if (parameters.groupId() instanceof TablePartitionId) {
            TablePartitionId tablePartitionId = (TablePartitionId) parameters.groupId();

            // Tables with no entry are left alone. A set that becomes empty stays in the map and
            // is later treated as having no partitions to snapshot.
            tablePartitionIds.computeIfPresent(tablePartitionId.tableId(), (tableId, partitionSet) -> {
                partitionSet.clear(tablePartitionId.partitionId());
                return partitionSet;
            });
        }
    }

    CompletableFuture<SnapshotMeta> createSnapshot(SnapshotContext<CreateSnapshotGlobalState> snapshotContext) {
        try {
            // Files.createDirectory throws if the directory already exists, so a reused snapshot
            // directory fails here and is reported through the returned future.
            snapshotContext.snapshotDir().create();

            // Catalog lookups at the snapshot timestamp need all metadata up to that moment
            // locally, so table resolution waits for schema sync. The rest runs on the thread pool
            // under the snapshot's busy lock.
            return context.schemaSyncService().waitForMetadataCompleteness(snapshotContext.snapshotState().timestamp())
                    .thenComposeAsync(v -> snapshotContext
                            .inBusyLockAsync(() -> createSnapshotAfterSchemaSync(snapshotContext)), context.threadPool());
        } catch (Throwable e) {
            // Synchronous failures, including directory creation, become a failed future, so
            // callers see errors only through the future.
            return CompletableFuture.failedFuture(e);
        }
    }

    private CompletableFuture<SnapshotMeta> createSnapshotAfterSchemaSync(SnapshotContext<CreateSnapshotGlobalState> snapshotContext) {
        long timestampLong = snapshotContext.snapshotState().timestamp().longValue();
        // Descriptors are taken from the catalog version active at the snapshot timestamp, so the
        // schema matches the data's point in time.
        int catalogVersion = context.catalogManager().activeCatalogVersion(timestampLong);

        DescriptorViewFactory descriptorFactory = new DescriptorViewFactory(context.catalogManager(), timestampLong);

        ClusterNode thisNode = context.topologyService().localMember();

        Collection<Integer> tableIds = snapshotContext.snapshotState().tableIds();

        List<TableSnapshotWriter> tableSnapshotWriters = new ArrayList<>(tableIds.size());

        // A lambda cannot assign a local variable, so the copied partition ids are passed out
        // through this reference. The getAndSet(null) below resets it, so a table without a map
        // entry cannot reuse the previous table's array.
        AtomicReference<int[]> partitionListReference = new AtomicReference<>();
        for (Integer tableId : tableIds) {
            tablePartitionIds.computeIfPresent(tableId, (id, set) -> {
                // The ids are copied inside computeIfPresent, so a concurrent start or stop cannot
                // change the set while it is read. For example, bits 0 and 3 give [0, 3].
                partitionListReference.set(set.stream().toArray());
                return set;
            });

            int[] partitionList = partitionListReference.getAndSet(null);
            // Tables with no local replicas, or whose replicas have all stopped, get no writer and
            // therefore no entry in the resulting meta.
            if (partitionList == null || partitionList.length == 0) {
                // No partitions, nothing to snapshot.
                continue;
            }

            CatalogTableDescriptor tableDescriptor = context.catalogManager().table(tableId, catalogVersion);
            assert tableDescriptor != null : String.format("Table not found: id=%d, catalogVersion=%d", tableId, catalogVersion);

            TableSchemaView schemaView = descriptorFactory.createTableSchemaView(tableDescriptor);

            TableViewInternal table = context.tableManager().cachedTable(tableId);
            assert table != null : String.format("Table not found: id=%d", tableId);

            TableSnapshotWriter tableSnapshotWriter = new TableSnapshotWriter(
                    snapshotContext,
                    thisNode,
                    table,
                    partitionList,
                    schemaView,
                    context.threadPool(),
                    tableDescriptor.tableVersion()
            );

            tableSnapshotWriters.add(tableSnapshotWriter);
        }

        // The meta is built and written only after the combined future of all table writers
        // completes successfully.
        return createTableSnapshots(tableSnapshotWriters)
                .thenApplyAsync(tableSnapshotMetas -> {
                    SnapshotMeta meta = new SnapshotMeta(
                            timestampLong,
                            snapshotContext.snapshotState().nodeNames(),
                            tableSnapshotMetas,
                            descriptorFactory.zoneViews()
                    );

                    // The meta is persisted under the operation id before the future completes, so
                    // a successful result means the meta has been written.
                    context.snapshotMetaSerializer().writeSnapshotMeta(snapshotContext.operationId(), meta);

                    return meta;
                }, context.threadPool());
    }

    private static CompletableFuture<List<TableSnapshotMeta>> createTableSnapshots(List<TableSnapshotWriter> tableSnapshotWriters) {
        // Generic arrays cannot be created directly, so a raw array is used here.
        CompletableFuture<TableSnapshotMeta>[] tableSnapshotFutures = new CompletableFuture[tableSnapshotWriters.size()];

        for (int i = 0; i < tableSnapshotWriters.size(); i++) {
            // Each call starts that table's partition snapshot work, so all tables are written
            // concurrently rather than one after another.
            tableSnapshotFutures[i] = tableSnapshotWriters.get(i).createPartitionSnapshots();
        }

        return CompletableFutures.allOfToList(tableSnapshotFutures);
    }
}
