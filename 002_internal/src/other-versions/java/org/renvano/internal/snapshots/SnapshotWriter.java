/*
 * Writes this node's share of a snapshot's table data and returns the number of rows it saved. For
 * an incremental snapshot (one with a parent), createSnapshot first checks that deletion
 * tombstones still reach back to the parent's timestamp. It then waits for schema sync at the
 * snapshot timestamp and continues on the thread pool. Tables are resolved from the catalog
 * version active at that timestamp, and partitions are computed per table. A TableSnapshotWriter
 * runs for each table that has partitions on this node, and the per-table row counts are summed.
 * Single-copy targets first check that the shared metadata is readable and share one
 * PartitionResponsibilityTrigger across tables; other targets save the snapshot metadata after all
 * tables finish.
 */
package org.renvano.internal.snapshots;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.network.ClusterNode;
import org.renvano.internal.recovery.PartitionsCalculator;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.filesystem.SnapshotPath;
import org.renvano.internal.snapshots.filesystem.SnapshotUri;

/**
 * Class for writing snapshot data to the snapshot file system.
 */
class SnapshotWriter {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotWriter.class);

    /**
     * Supplies every collaborator used here: managers, topology, the thread pool and the buffer
     * size passed to each TableSnapshotWriter.
     */
    private final SnapshotManagerContext context;

    /**
     * Built once from this node's name and the metastorage, and reused for every table to decide
     * which partitions this node must write at the snapshot's causality token.
     */
    private final PartitionsCalculator partitionsCalculator;

    SnapshotWriter(SnapshotManagerContext context) {
        this.context = context;
        this.partitionsCalculator = new PartitionsCalculator(context.nodeName(), context.metaStorageManager());
    }

    /**
     * Each stage runs in its own busy-lock section. The synchronous check runs in one, and the
     * continuation after schema sync enters the lock again because it runs later on the thread
     * pool.
     */
    CompletableFuture<Long> createSnapshot(SnapshotContext<CreateSnapshotGlobalState> snapshotContext) {
        return snapshotContext.inBusyLockAsync(() -> {
            CreateSnapshotGlobalState snapshotState = snapshotContext.snapshotState();
            UUID parentSnapshotId = snapshotState.parentSnapshotId();

            // Only incremental snapshots register with the tombstone manager. The watermark it
            // returns is the earliest point from which deletions are still recorded.
            if (parentSnapshotId != null) {
                HybridTimestamp tombstoneLowWatermark = context.snapshotTombstoneManager().addOngoingIncrementalSnapshot(snapshotState.snapshotId());
                // If the watermark is later than the parent's timestamp, some deletes since then
                // are lost. For example, a watermark of 120 against a fromTimestamp of 100 gives
                // compareTo > 0 and fails the snapshot.
                if (tombstoneLowWatermark.compareTo(snapshotState.fromTimestamp()) > 0) {
                    return CompletableFuture.failedFuture(new SnapshotException("Tombstones are not preserved since the last snapshot"));
                }
            }

            // Waiting for metadata completeness at the snapshot timestamp ensures the catalog
            // lookup that follows sees every schema change up to that moment.
            return context.schemaSyncService().waitForMetadataCompleteness(snapshotContext.snapshotState().timestamp())
                    .thenComposeAsync(v -> snapshotContext.inBusyLockAsync(() -> createSnapshotAfterSchemaSync(snapshotContext)), context.threadPool());
        });
    }

    private CompletableFuture<Long> createSnapshotAfterSchemaSync(
            SnapshotContext<CreateSnapshotGlobalState> snapshotContext
    ) {
        CreateSnapshotGlobalState snapshotState = snapshotContext.snapshotState();
        long timestampLong = snapshotState.timestamp().longValue();
        // The catalog version active at the snapshot timestamp fixes which table descriptors and
        // table versions the snapshot records.
        int catalogVersion = context.catalogManager().activeCatalogVersion(timestampLong);

        List<CatalogTableDescriptor> tableDescriptors = collectTableDescriptors(snapshotState, catalogVersion);

        ClusterNode thisNode = context.topologyService().localMember();

        SnapshotUri snapshotUri = snapshotState.snapshotUri();
        UUID operationId = snapshotContext.operationId();

        // In single-copy mode, table data is written only after the read probe of the shared
        // metadata succeeds. If the probe fails, the thenCompose stage is skipped and the error is
        // logged.
        if (snapshotUri.isSingleCopy()) {
            // Check that the shared snapshot metadata is readable before writing the table snapshots.
            return tryReadSharedSnapshotMeta(snapshotState.snapshotId(), snapshotUri)
                    .thenCompose(v -> createSingleCopyTableSnapshots(snapshotContext, tableDescriptors, thisNode))
                    .whenComplete((numRows, e) -> {
                        if (e != null) {
                            LOG.error("Single copy snapshot creation operation {} failed", operationId, e);
                        } else {
                            LOG.info("Single copy snapshot creation operation {} complete, number of rows saved by this node: {}",
                                    operationId, numRows);
                        }
                    });
        } else {
            // The metadata is saved only after every table future succeeds. thenApply passes the
            // row count through the save, so the caller still receives the total.
            return createTableSnapshots(snapshotContext, tableDescriptors, thisNode)
                    .thenCompose(numRows -> context.snapshotMetaWriter()
                            .saveSnapshotMeta(snapshotState)
                            .thenApply(v -> numRows))
                    .whenComplete((numRows, e) -> {
                        if (e != null) {
                            LOG.error("Snapshot creation operation {} failed", operationId, e);
                        } else {
                            LOG.info("Snapshot creation operation {} complete, number of rows saved: {}", operationId, numRows);
                        }
                    });
        }
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<Long> createTableSnapshots(
            SnapshotContext<CreateSnapshotGlobalState> snapshotContext,
            List<CatalogTableDescriptor> tableDescriptors,
            ClusterNode thisNode
    ) {
        // One future per table, indexed in the same order as tableDescriptors.
        CompletableFuture<Long>[] tableSnapshotFutures = new CompletableFuture[tableDescriptors.size()];

        for (int i = 0; i < tableDescriptors.size(); i++) {
            CatalogTableDescriptor tableDescriptor = tableDescriptors.get(i);

            // Calculate partitions first, so no need to create the writer if no partitions to write.
            tableSnapshotFutures[i] = partitionsCalculator.calculatePartitions(tableDescriptor.id(), snapshotContext.causalityToken())
                    .thenComposeAsync(partitions -> {
                        // A table with none of its partitions assigned to this node contributes 0
                        // rows, and no table lookup or writer is created for it.
                        if (partitions.size() == 0) {
                            return CompletableFuture.completedFuture(0L);
                        }

                        TableViewInternal table = context.tableManager().cachedTable(tableDescriptor.id());
                        assert table != null : String.format("Table not found: id=%d", tableDescriptor.id());

                        TableSnapshotWriter tableSnapshotWriter = new TableSnapshotWriter(
                                snapshotContext,
                                thisNode,
                                table,
                                partitions,
                                context.threadPool(),
                                context.bufferSize(),
                                tableDescriptor.tableVersion()
                        );

                        return tableSnapshotWriter.createPartitionSnapshots();
                    }, context.threadPool());
        }

        // The per-table counts are summed after all table futures complete. For example, three
        // tables writing 10, 0 and 5 rows give 15.
        return CompletableFutures.allOfToList(tableSnapshotFutures)
                .thenApply(numRowsList -> numRowsList.stream().mapToLong(Long::longValue).sum());
    }

    @SuppressWarnings("unchecked")
    private CompletableFuture<Long> createSingleCopyTableSnapshots(
            SnapshotContext<CreateSnapshotGlobalState> snapshotContext,
            List<CatalogTableDescriptor> tableDescriptors,
            ClusterNode thisNode
    ) {
        // A single trigger, keyed by this node's id and the snapshot id, is shared by every
        // table's writer in this snapshot.
        PartitionResponsibilityTrigger partitionResponsibilityTrigger = new PartitionResponsibilityTrigger(
                context, thisNode.id(), snapshotContext.snapshotState().snapshotId());
        CompletableFuture<Long>[] tableSnapshotFutures = new CompletableFuture[tableDescriptors.size()];

        for (int i = 0; i < tableDescriptors.size(); i++) {
            CatalogTableDescriptor tableDescriptor = tableDescriptors.get(i);

            // Calculate partitions first, so no need to create the writer if no partitions to write.
            tableSnapshotFutures[i] = partitionsCalculator.calculatePartitions(tableDescriptor.id(), snapshotContext.causalityToken())
                    .thenComposeAsync(partitions -> {
                        if (partitions.size() == 0) {
                            return CompletableFuture.completedFuture(0L);
                        }

                        TableViewInternal table = context.tableManager().cachedTable(tableDescriptor.id());
                        assert table != null : String.format("Table not found: id=%d", tableDescriptor.id());

                        TableSnapshotWriter tableSnapshotWriter = new TableSnapshotWriter(
                                snapshotContext,
                                thisNode,
                                table,
                                partitions,
                                context.threadPool(),
                                context.bufferSize(),
                                tableDescriptor.tableVersion()
                        );

                        // Unlike the plain path, each partition write is coordinated through the
                        // shared trigger.
                        return tableSnapshotWriter.createSingleCopyPartitionSnapshots(partitionResponsibilityTrigger);
                    }, context.threadPool());
        }

        return CompletableFutures.allOfToList(tableSnapshotFutures)
                .thenApply(numRowsList -> numRowsList.stream().mapToLong(Long::longValue).sum());
    }

    /**
     * Keeps the order of snapshotState.tableIds. Every id must exist in the given catalog version;
     * the assertion checks this only when assertions are enabled.
     */
    private List<CatalogTableDescriptor> collectTableDescriptors(CreateSnapshotGlobalState snapshotState, int catalogVersion) {
        Catalog catalog = context.catalogManager().catalog(catalogVersion);
        assert catalog != null : "Catalog not found, version = " + catalogVersion;

        ArrayList<CatalogTableDescriptor> tableDescriptors = new ArrayList<>(snapshotState.tableIds().size());
        for (Integer tableId : snapshotState.tableIds()) {
            CatalogTableDescriptor tableDescriptor = catalog.table(tableId);
            assert tableDescriptor != null : String.format(
                    "Table not found: id=%d, catalogVersion=%d", tableId, catalogVersion
            );

            tableDescriptors.add(tableDescriptor);
        }

        return tableDescriptors;
    }

    /**
     * Opens and immediately closes a read channel on the shared metadata file, only to prove it is
     * reachable. An IOException becomes a SnapshotException, which fails the returned future. The
     * probe runs on the thread pool because the file access may block.
     */
    private CompletableFuture<Void> tryReadSharedSnapshotMeta(UUID snapshotId, SnapshotUri snapshotUri) {
        SnapshotPath metaPath = context.snapshotFileSystemManager().snapshotFileSystem(snapshotId, snapshotUri).snapshotMeta();

        return CompletableFuture.runAsync(() -> {
            try {
                metaPath.readChannel().close();
            } catch (IOException e) {
                throw new SnapshotException(String.format("Shared snapshot meta is not accessible [path=%s]", metaPath.uri()), e);
            }
        }, context.threadPool());
    }
}
