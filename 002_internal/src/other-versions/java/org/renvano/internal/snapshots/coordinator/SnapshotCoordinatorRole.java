/*
 * Coordinates cluster-wide snapshot creation, restoration and deletion by writing per-operation
 * global state into the metastorage and registering watches that follow each node's local
 * progress. When this node takes the coordinator role, it first recovers unfinished operations by
 * scanning the create, restore and delete global-state prefixes. After that, the public entry
 * points validate their input against the catalog or the stored state and delegate to
 * per-operation helpers. The term, the ongoing-operation map and the rebalance watch are shared
 * with every helper through a SnapshotCoordinatorState built for each call. Creation of an
 * incremental snapshot updates the parent's dependent list through a revision-conditioned write,
 * retried on conflict.
 */
package org.renvano.internal.snapshots.coordinator;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.apache.ignite3.internal.distributionzones.rebalance.RebalanceUtil.PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES;
import static org.apache.ignite3.internal.util.ByteUtils.longToBytesKeepingOrder;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;
import static org.apache.ignite3.internal.util.IgniteUtils.capacity;
import static org.apache.ignite3.internal.util.IgniteUtils.inBusyLockAsync;
import static org.apache.ignite3.table.QualifiedNameHelper.fromNormalized;
import static org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalStateSerializer.deserialize;
import static org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalStateSerializer.serialize;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.coordinatorTermKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotGlobalStateKey;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotGlobalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotLocalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.deleteSnapshotGlobalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.restoreSnapshotGlobalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus.COMPLETED;
import static org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus.STARTED;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSchemaDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologyEventListener;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologySnapshot;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.lang.IgniteStringFormatter;
import org.apache.ignite3.internal.lang.NodeStoppingException;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.dsl.Condition;
import org.apache.ignite3.internal.metastorage.dsl.Conditions;
import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotType;
import org.apache.ignite3.internal.util.CollectionUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.table.QualifiedName;
import org.renvano.internal.snapshots.SnapshotException;
import org.renvano.internal.snapshots.SnapshotIllegalArgumentException;
import org.renvano.internal.snapshots.SnapshotManager;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.SnapshotNotFoundException;
import org.renvano.internal.snapshots.SnapshotTablesNotFoundException;
import org.renvano.internal.snapshots.SnapshotUtils;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.GlobalSnapshotState;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.renvano.internal.snapshots.filesystem.SnapshotUri;
import org.jetbrains.annotations.Nullable;

/**
 * Contains the logic for the snapshot coordinator.
 *
 * <p>The coordinator starts snapshot creation, restoration and deletion by writing the global operation state to the
 * Metastorage and tracking the local states reported by the nodes. When a node becomes the coordinator, it recovers the
 * unfinished operations from the Metastorage.
 */
public class SnapshotCoordinatorRole {
    /**
     * The logger is keyed on SnapshotManager rather than this class, so coordinator messages
     * appear under the manager's category.
     */
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotManager.class);

    /** Amount of CAS retries before the operation attempt is failed. */
    private static final int MAX_CAS_RETRIES = 3;

    /**
     * Shared source of every collaborator used here: metastorage, catalog, topology, clock, busy
     * lock and thread pool.
     */
    private final SnapshotManagerContext context;

    /** Cache for the snapshot metadata stored in metastorage. */
    private final SnapshotsCache cache;

    /** Ongoing snapshot operations mapped by operation ID to their local snapshot state listeners. */
    private final ConcurrentMap<UUID, LocalSnapshotStateListener> ongoingSnapshots = new ConcurrentHashMap<>();

    /**
     * Built over the same ongoingSnapshots map, so it sees exactly the operations that the
     * local-state watches and recovery handlers register there.
     */
    private final SnapshotRebalanceWatch rebalanceWatch;

    /**
     * Each coordinator role gets its own cache, built from the same context.
     */
    public SnapshotCoordinatorRole(SnapshotManagerContext context) {
        this(context, new SnapshotsCache(context));
    }

    /**
     * Constructor.
     *
     * @param context Snapshot manager context.
     * @param cache Snapshots cache.
     */
    private SnapshotCoordinatorRole(SnapshotManagerContext context, SnapshotsCache cache) {
        this.context = context;
        this.cache = cache;

        // Created in the constructor, but it only receives events once onBecomeCoordinator
        // registers it on the pending-assignments prefix.
        rebalanceWatch = new SnapshotRebalanceWatch(context, ongoingSnapshots);
    }

    /**
     * Initializes the coordinator and starts recovery of the unfinished snapshot operations.
     *
     * @param term Term of the coordinator.
     * @return A future that completes when the snapshots cache is initialized.
     */
    public CompletableFuture<Void> onBecomeCoordinator(long term) {
        // Every step below is a side effect of becoming coordinator, and calling this again
        // repeats each registration.
        LOG.info("Node {} became Snapshot Coordinator, starting the failover process.", context.nodeName());

        // A departed node can no longer report its local state, so any operation expecting that
        // node is failed at once instead of waiting.
        context.logicalTopologyService().addEventListener(new LogicalTopologyEventListener() {
            @Override
            public void onNodeLeft(LogicalNode leftNode, LogicalTopologySnapshot newTopology) {
                ongoingSnapshots.forEach((operationId, localStateListener) -> {
                    // Only operations whose expected node set contains the departed node are
                    // failed, and the failure is reported under this coordinator's own node name.
                    if (localStateListener.expectedNodeNames().contains(leftNode.name())) {
                        localStateListener.onSnapshotFailed(
                                context.nodeName(),
                                String.format("Node %s has left the topology", leftNode.name())
                        );
                    }
                });
            }
        });

        // Rebalance changes are observed through the pending assignments queue keys; the watch
        // reacts using the shared ongoing-operation map.
        context.metaStorageManager().registerPrefixWatch(
                new ByteArray(PENDING_ASSIGNMENTS_QUEUE_PREFIX_BYTES),
                rebalanceWatch
        );

        // Cache initialisation starts before the recovery scans, but nothing here waits for it
        // before subscribing the handlers.
        CompletableFuture<Void> cacheInitFuture = cache.init();

        // One state object is shared by all three recovery handlers, so the operations they
        // recover land in the same ongoingSnapshots map.
        SnapshotCoordinatorState snapshotCoordinatorState = new SnapshotCoordinatorState(
                term,
                ongoingSnapshots,
                rebalanceWatch
        );

        var createSnapshotRecoveryHandler = new CreateSnapshotRecoveryHandler(context, snapshotCoordinatorState);
        // Each subscription scans every key under the prefix; the handler decides per stored
        // global state how to resume or finish that operation.
        context.metaStorageManager().prefix(createSnapshotGlobalStatePrefix()).subscribe(createSnapshotRecoveryHandler);

        var restoreSnapshotRecoveryHandler = new RestoreSnapshotRecoveryHandler(context, snapshotCoordinatorState);
        context.metaStorageManager().prefix(restoreSnapshotGlobalStatePrefix()).subscribe(restoreSnapshotRecoveryHandler);

        var deleteSnapshotRecoveryHandler = new DeleteSnapshotRecoveryHandler(
                context, snapshotCoordinatorState);
        context.metaStorageManager().prefix(deleteSnapshotGlobalStatePrefix()).subscribe(deleteSnapshotRecoveryHandler);

        // The returned future tracks only the cache, so a caller may proceed while the three
        // recovery scans are still running.
        return cacheInitFuture;
    }

    /**
     * Initiates the snapshot creation process. Resolves the IDs of the tables to be saved and the parent snapshot
     * (if needed).
     *
     * @param term Coordinator assignment term.
     * @param snapshotType Type of the snapshot.
     * @param startTime Start time of the snapshot.
     * @param snapshotTimestamp Timestamp of the snapshot.
     * @param tablesToSave Set of names of the tables to be saved in the snapshot. If empty, all tables are saved.
     * @param destination Destination of the snapshot.
     * @return Future which gets completed with the snapshot ID once the snapshot creation is started.
     */
    public CompletableFuture<UUID> startSnapshotCreation(long term,
            SnapshotType snapshotType,
            Instant startTime,
            HybridTimestamp snapshotTimestamp,
            Set<String> tablesToSave,
            @Nullable String destination) {
        // Both the schema wait and the topology request start immediately and run in parallel; the
        // snapshot URI is resolved synchronously, so a bad destination fails before any future is
        // returned.
        CompletableFuture<Void> schemaSyncFuture = context.schemaSyncService().waitForMetadataCompleteness(snapshotTimestamp);
        CompletableFuture<LogicalTopologySnapshot> logicalTopologyFuture = context.logicalTopologyService().logicalTopologyOnLeader();
        SnapshotUri snapshotUri = context.snapshotFileSystemManager().snapshotUri(destination);

        // thenCombineAsync yields a future of a future; thenCompose(identity()) at the end
        // flattens it into the UUID future returned to the caller.
        return schemaSyncFuture.thenCombineAsync(logicalTopologyFuture, (none, topology) -> {
            // If the node is stopping, the lambda fails with NodeStoppingException wrapped so it
            // propagates as the future's cause; leaveBusy is not reached because the try block is
            // not entered.
            if (!context.busyLock().enterBusy()) {
                throw new CompletionException(new NodeStoppingException());
            }

            try {
                // The catalog version active at the snapshot timestamp is used, so table IDs and
                // names match what existed at that point rather than now.
                Catalog catalog = context.catalogManager().activeCatalog(snapshotTimestamp.longValue());

                // An empty request means every table in that catalog version, and an empty catalog
                // gives empty ID and name sets; otherwise getTables fails on any unknown schema or
                // table.
                Collection<CatalogTableDescriptor> tables = tablesToSave.isEmpty()
                        ? catalog.tables()
                        : getTables(tablesToSave, catalog);

                // IDs and qualified names are collected in the same loop, so both sets describe
                // exactly the same tables.
                var tableIds = new HashSet<Integer>(capacity(tables.size()));
                var tableNames = new HashSet<QualifiedName>(capacity(tables.size()));

                for (CatalogTableDescriptor table : tables) {
                    CatalogSchemaDescriptor schema = catalog.schema(table.schemaId());

                    // Every table descriptor is expected to point at a schema present in the same
                    // catalog version.
                    assert schema != null;

                    QualifiedName qualifiedName = fromNormalized(schema.name(), table.name());

                    tableIds.add(table.id());
                    tableNames.add(qualifiedName);
                }

                // The first attempt gets the full retry budget; with MAX_CAS_RETRIES of 3 up to
                // four CAS attempts are made in total.
                return startSnapshotCreation(
                        MAX_CAS_RETRIES,
                        term,
                        snapshotType,
                        startTime,
                        snapshotTimestamp,
                        tableIds,
                        tableNames,
                        topology,
                        snapshotUri
                );
            } finally {
                // The busy lock covers table resolution and the synchronous start of the creation
                // chain, not the asynchronous steps that finish later.
                context.busyLock().leaveBusy();
            }
        }, context.threadPool()).thenCompose(identity());
    }

    /**
     * One creation attempt; on a lost parent CAS it calls itself with retriesLeft reduced by one,
     * re-reading the parent each time so the next condition uses a fresh revision.
     */
    private CompletableFuture<UUID> startSnapshotCreation(int retriesLeft,
            long term,
            SnapshotType snapshotType,
            Instant startTime,
            HybridTimestamp snapshotTimestamp,
            Set<Integer> tableIds,
            Set<QualifiedName> tableNames,
            LogicalTopologySnapshot topology,
            SnapshotUri destination) {
        // For FULL snapshots the entry is null and the snapshot stands alone; for INCREMENTAL the
        // future fails if no common completed parent exists.
        return getParentSnapshotIfNeeded(snapshotType, tableIds, tableNames)
                .thenComposeAsync(parentSnapshotEntry -> {
                    // The deserialized parent supplies the new snapshot's lower timestamp bound
                    // and parent ID, and is rewritten with the new child added.
                    CreateSnapshotGlobalState parentSnapshot = parentSnapshotEntry == null
                            ? null
                            : deserialize(parentSnapshotEntry.value());

                    // The node names present on the leader's logical topology become the set of
                    // nodes whose local state this snapshot waits for.
                    Set<String> nodeNames = topology.nodes().stream()
                            .map(ClusterNodeImpl::name)
                            .collect(toSet());

                    // New snapshot is created with an empty set of dependent snapshot IDs.
                    // If parent snapshot is not null, then a new copy of the parent snapshot is created with adjusted dependency.
                    CreateSnapshotGlobalState newSnapshot = new CreateSnapshotGlobalState(
                            UUID.randomUUID(),
                            STARTED,
                            nodeNames,
                            startTime,
                            tableIds,
                            tableNames,
                            parentSnapshot == null ? HybridTimestamp.MIN_VALUE : parentSnapshot.timestamp(),
                            snapshotTimestamp,
                            "",
                            parentSnapshot == null ? null : parentSnapshot.snapshotId(),
                            Collections.emptySet(),
                            destination
                    );

                    // Each attempt generates a fresh snapshot UUID, so a retried creation logs a
                    // different initial state than the failed attempt.
                    LOG.info("Starting snapshot creation, initial state: {}", newSnapshot);

                    // For a single-copy destination the snapshot metadata is written before any
                    // metastorage change; a failure here fails the attempt before the global state
                    // exists.
                    CompletableFuture<Void> snapshotMetaFuture = destination.isSingleCopy()
                            ? context.snapshotMetaWriter().saveSnapshotMeta(newSnapshot)
                            : CompletableFutures.nullCompletedFuture();

                    // The watch is created and registered before the global state is written, so
                    // it is already listening when nodes start publishing local state under this
                    // snapshot's prefix.
                    CreateSnapshotLocalStateWatch localStateWatch
                            = new CreateSnapshotLocalStateWatch(
                            context,
                            new SnapshotCoordinatorState(term, ongoingSnapshots, rebalanceWatch),
                            newSnapshot
                    );

                    context.metaStorageManager().registerPrefixWatch(
                            createSnapshotLocalStatePrefix(newSnapshot.snapshotId()),
                            localStateWatch
                    );

                    // Without a parent there is nothing to conflict with, so the global state and
                    // the coordinator term are written unconditionally and no retry is needed.
                    if (parentSnapshot == null) {
                        // The term is stored under the operation ID with order-preserving long
                        // encoding, next to the snapshot's global state.
                        return snapshotMetaFuture
                                .thenCompose(v -> context.metaStorageManager().putAll(Map.of(
                                        createSnapshotGlobalStateKey(newSnapshot.snapshotId()),
                                        serialize(newSnapshot),
                                        coordinatorTermKey(newSnapshot.operationId()),
                                        longToBytesKeepingOrder(term)
                                )))
                                .whenComplete(cancelOnFailure(localStateWatch))
                                .thenApply(v -> newSnapshot.snapshotId());
                    } else {
                        // The parent snapshot is updated with a CAS on its revision; on conflict the attempt is retried.
                        return snapshotMetaFuture
                                .thenCompose(v -> trySaveSnapshotState(term, parentSnapshot, parentSnapshotEntry.revision(), newSnapshot))
                                .whenComplete(cancelOnFailure(localStateWatch))
                                .thenComposeAsync(
                                    success -> {
                                        // A true result means the parent revision still matched,
                                        // so the new snapshot, the parent update and the term were
                                        // all written.
                                        if (success) {
                                            return completedFuture(newSnapshot.snapshotId());
                                        }

                                        // On a lost CAS nothing was written, so this attempt's
                                        // watch is removed here; cancelOnFailure did not fire
                                        // because the future completed normally with false.
                                        context.metaStorageManager().unregisterWatch(localStateWatch);

                                        localStateWatch.cancel();

                                        // Example with MAX_CAS_RETRIES of 3: attempts run with 3,
                                        // 2, 1 and 0 retries left, and the fourth consecutive
                                        // conflict falls through to the failure below.
                                        if (retriesLeft > 0) {
                                            return startSnapshotCreation(
                                                    retriesLeft - 1,
                                                    term,
                                                    snapshotType,
                                                    startTime,
                                                    snapshotTimestamp,
                                                    tableIds,
                                                    tableNames,
                                                    topology,
                                                    destination
                                            );
                                        }

                                        // Reached only after every retry lost the CAS; the caller
                                        // receives a SnapshotException rather than a false result.
                                        LOG.warn("Failed to update parent snapshot, can not CAS parent snapshot state");

                                        return CompletableFuture.failedFuture(new SnapshotException(
                                                "Failed to update parent snapshot after all retries, parent snapshot is updated"
                                                        + " by another process"
                                        ));
                                    },
                                    context.threadPool()
                                );
                    }
                }, context.threadPool());
    }

    /** A failed write of the new state leaves the watch bound to a snapshot that was never published: it is cancelled. */
    private BiConsumer<Object, Throwable> cancelOnFailure(CreateSnapshotLocalStateWatch localStateWatch) {
        // Only an exceptional completion triggers cleanup; a normal completion, including a CAS
        // result of false, leaves the watch alone.
        return (v, e) -> {
            if (e != null) {
                context.metaStorageManager().unregisterWatch(localStateWatch);

                localStateWatch.cancel();
            }
        };
    }

    /**
     * Builds a copy of the parent whose dependent IDs include the new snapshot, then writes the
     * child, the updated parent and the term in one conditional invoke.
     */
    private CompletableFuture<Boolean> trySaveSnapshotState(
            long term,
            CreateSnapshotGlobalState parentSnapshot,
            long parentSnapshotRevision,
            CreateSnapshotGlobalState newSnapshot) {
        // The parent's set is copied before adding, so the deserialized parent object itself is
        // not modified.
        Set<UUID> newDependentSnapshotIds = new HashSet<>(parentSnapshot.dependentSnapshotIds());

        newDependentSnapshotIds.add(newSnapshot.snapshotId());

        CreateSnapshotGlobalState newParentSnapshot = new CreateSnapshotGlobalState(
                parentSnapshot.operationId(),
                parentSnapshot.status(),
                parentSnapshot.nodeNames(),
                parentSnapshot.startTime(),
                parentSnapshot.tableIds(),
                parentSnapshot.tableNames(),
                parentSnapshot.fromTimestamp(),
                parentSnapshot.timestamp(),
                parentSnapshot.description(),
                parentSnapshot.parentSnapshotId(),
                newDependentSnapshotIds,
                parentSnapshot.snapshotUri()
        );

        // The condition holds only while the parent key is still at the revision read in
        // getParentSnapshot; any concurrent write to the parent makes it fail.
        Condition cas = Conditions.revision(createSnapshotGlobalStateKey(parentSnapshot.snapshotId()))
                .eq(parentSnapshotRevision);

        Operation updateParent = Operations.put(createSnapshotGlobalStateKey(parentSnapshot.snapshotId()), serialize(newParentSnapshot));

        Operation createSnapshot =
                Operations.put(createSnapshotGlobalStateKey(newSnapshot.snapshotId()), serialize(newSnapshot));

        Operation saveTerm =
                Operations.put(coordinatorTermKey(newSnapshot.operationId()), longToBytesKeepingOrder(term));

        // The failure operation list is empty, so when the condition fails nothing is written and
        // the future completes with false, which drives the retry in startSnapshotCreation.
        return context.metaStorageManager().invoke(cas, List.of(createSnapshot, updateParent, saveTerm), List.of());
    }

    /**
     * Maps the snapshot type to a parent lookup; an unknown type throws synchronously instead of
     * returning a failed future.
     */
    private CompletableFuture<@Nullable Entry> getParentSnapshotIfNeeded(
            SnapshotType snapshotType,
            Set<Integer> tableIds,
            Set<QualifiedName> tableNames) {
        switch (snapshotType) {
            case FULL:
                return nullCompletedFuture();
            case INCREMENTAL:
                return getParentSnapshot(tableIds, tableNames);
            default:
                throw new SnapshotIllegalArgumentException("Unknown snapshot type: " + snapshotType);
        }
    }

    /**
     * Finds the parent snapshot ID for an incremental snapshot.
     * If the ID of the latest snapshot is the same for all passed tables, then returns the found snapshot ID.
     * Otherwise, returns null.
     *
     * @param tableIds IDs of the table to be saved.
     * @return Found ID of the parent snapshot, {@code null} otherwise.
     */
    private @Nullable UUID findParentSnapshotId(Set<Integer> tableIds) {
        // An empty table set leaves result null, so an incremental snapshot with no tables fails
        // with "No parent snapshot found".
        UUID result = null;
        var it = tableIds.iterator();

        if (it.hasNext()) {
            // One cache frame is read once, so every table is compared against the same cached
            // view.
            SnapshotsCache.CacheFrame cache = this.cache.get();

            // The first table's latest snapshot becomes the candidate that all other tables must
            // match.
            result = cache.getLatestSnapshotId(it.next());

            while (it.hasNext()) {
                UUID snapshotId = cache.getLatestSnapshotId(it.next());

                // Example: tables 1 and 2 both last saved in snapshot A give A; if table 2 was
                // last saved in B the result is null; if neither has any snapshot, both lookups
                // give null and the result stays null.
                if (!Objects.equals(snapshotId, result)) {
                    result = null;

                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gets the parent snapshot for the incremental snapshot. If there is no common parent snapshot for the tables, it is
     * missing or it is not completed, then the returned future fails.
     *
     * @param tableIds IDs of the table to be saved.
     * @param tableNames Names of the table to be saved.
     * @return Parent snapshot metadata.
     */
    private CompletableFuture<Entry> getParentSnapshot(Set<Integer> tableIds, Set<QualifiedName> tableNames) {
        // The parent is chosen from the cache only; the metastorage read below then confirms it
        // still exists and is completed.
        UUID parentSnapshotId = findParentSnapshotId(tableIds);

        // Names are converted to canonical form and sorted so the error message lists the tables
        // in a stable order.
        if (parentSnapshotId == null) {
            List<String> orderedCanonicalTableNames = tableNames.stream()
                    .map(QualifiedName::toCanonicalForm)
                    .sorted()
                    .collect(toList());

            return CompletableFuture.failedFuture(new SnapshotException("No parent snapshot found for the tables: "
                    + orderedCanonicalTableNames));
        }

        // The returned entry keeps its revision, which trySaveSnapshotState later uses as the CAS
        // condition on the parent key.
        return context.metaStorageManager().get(createSnapshotGlobalStateKey(parentSnapshotId))
                .thenApply(entry -> {
                    // The cache can name a snapshot whose global state was since removed; that
                    // case fails instead of building on it.
                    if (SnapshotUtils.isMissing(entry)) {
                        LOG.warn("Parent snapshot with ID {} is missing, can not use it for the new snapshot", parentSnapshotId);

                        throw new SnapshotException("Parent snapshot is not longer available");
                    }

                    CreateSnapshotGlobalState state = deserialize(entry.value());

                    // Only a COMPLETED parent is accepted; STARTED, PREPARED or FAILED parents all
                    // fail the incremental snapshot.
                    if (state.status() != COMPLETED) {
                        LOG.warn("Parent snapshot with ID {} is in {} state, can not use it for new incremental snapshot",
                                parentSnapshotId, state.status());

                        throw new SnapshotException("Parent snapshot is in inconsistent state");
                    }

                    return entry;
                });
    }

    /**
     * Starts the snapshot restoration procedure. If the target snapshot is known to the cluster, it is validated for
     * restoration first.
     *
     * @param term Coordinator assignment term.
     * @param targetSnapshotId Snapshot identifier to restore from.
     * @param tablesToRestore Set of names of the tables to restore.
     * @param source Base path of the snapshot to restore snapshot from. Can be {@code null}.
     * @return Future which gets completed with the operation ID
     */
    public CompletableFuture<UUID> prepareSnapshotRestoration(
            long term,
            UUID targetSnapshotId,
            Set<String> tablesToRestore,
            @Nullable String source) {
        // The target's global state is read first so that a snapshot known to the cluster is
        // rejected before any restore state is created.
        return context.metaStorageManager().get(createSnapshotGlobalStateKey(targetSnapshotId))
                .thenAccept(entry -> {
                    // When no create state exists for the target ID, validation is skipped and
                    // restoration continues using the given source.
                    if (!SnapshotUtils.isMissing(entry)) {
                        validateForRestoration(deserialize(entry.value()));
                    }
                })
                .thenCompose(ignored -> context.logicalTopologyService().logicalTopologyOnLeader())
                .thenApplyAsync(topology -> {
                    // The restore expects every node present on the leader's logical topology at
                    // this moment.
                    Set<String> nodeNames = topology.nodes().stream().map(ClusterNodeImpl::name).collect(toSet());

                    // Table names are only parsed into qualified names here; they are not checked
                    // against the catalog or the snapshot's table set.
                    Set<QualifiedName> qualifiedTableNames = CollectionUtils.mapToImmutableSet(
                            tablesToRestore, QualifiedName::parse);

                    // The new restore state starts as PREPARED with a fresh operation ID, an empty
                    // description and a start time from the hybrid clock.
                    RestoreSnapshotGlobalState restoreGlobalState = new RestoreSnapshotGlobalState(
                            UUID.randomUUID(),
                            SnapshotStatus.PREPARED,
                            nodeNames,
                            qualifiedTableNames,
                            targetSnapshotId,
                            -1,
                            startTime(),
                            "",
                            context.snapshotFileSystemManager().snapshotUri(source)
                    );

                    // A fresh coordinator state per restore shares the term, the ongoing-operation
                    // map and the rebalance watch with every other operation.
                    SnapshotCoordinatorState coordinatorState = new SnapshotCoordinatorState(term, ongoingSnapshots, rebalanceWatch);

                    SnapshotRestorationProcess restorationProcess = new SnapshotRestorationProcess(context, coordinatorState);

                    // The caller gets the restore operation ID once preparation finishes, not the
                    // target snapshot ID.
                    return restorationProcess.prepareSnapshotRestoration(restoreGlobalState)
                            .thenApply(v -> restoreGlobalState.operationId());
                }, context.threadPool()).thenCompose(identity());
    }

    /**
     * Resolves user-given table names in the catalog; a missing schema fails at once, while
     * missing tables are gathered so one error can list them all.
     */
    private static Set<CatalogTableDescriptor> getTables(Collection<String> tableNames, Catalog catalog) {
        var tables = new HashSet<CatalogTableDescriptor>(capacity(tableNames.size()));

        // Created lazily, so the common case with every table present allocates no list.
        List<String> missingTableNames = null;

        for (String tableName : tableNames) {
            // Each name is parsed into schema and object parts; duplicate names resolve to the
            // same descriptor and the HashSet keeps one copy.
            QualifiedName qualifiedTableName = QualifiedName.parse(tableName);

            CatalogSchemaDescriptor schemaDescriptor = catalog.schema(qualifiedTableName.schemaName());

            // A missing schema throws immediately, so tables checked after it are never reported
            // as missing.
            if (schemaDescriptor == null) {
                throw new SnapshotException(IgniteStringFormatter.format("Schema does not exist [schema={}, catalogVersion={}].",
                        qualifiedTableName.schemaName(), catalog.version()));
            }

            CatalogTableDescriptor tableDescriptor = schemaDescriptor.table(qualifiedTableName.objectName());

            // Example: requesting PUBLIC.A and PUBLIC.B where only A exists adds A's descriptor,
            // records B's canonical name and then throws with that list.
            if (tableDescriptor == null) {
                if (missingTableNames == null) {
                    missingTableNames = new ArrayList<>();
                }

                missingTableNames.add(qualifiedTableName.toCanonicalForm());

                continue;
            }

            tables.add(tableDescriptor);
        }

        // Names are sorted before throwing, so the reported list does not depend on the iteration
        // order of the input set.
        if (missingTableNames != null) {
            Collections.sort(missingTableNames);

            throw new SnapshotTablesNotFoundException(missingTableNames);
        }

        return tables;
    }

    /**
     * Starts the snapshot deletion procedure. The target snapshot must exist and be in a final state.
     *
     * @param term Coordinator assignment term.
     * @param targetSnapshotId Target snapshot identifier.
     * @return Operation ID which can be used to get the snapshot deletion status.
     */
    public CompletableFuture<UUID> prepareSnapshotDeletion(long term, UUID targetSnapshotId) {
        // The key of the target snapshot's create state, read to check that the snapshot exists
        // and may be deleted.
        ByteArray createStateKey = createSnapshotGlobalStateKey(targetSnapshotId);

        // A missing entry fails with SnapshotNotFoundException; an existing one must pass
        // validateForDeletion before deletion starts.
        CompletableFuture<CreateSnapshotGlobalState> createGlobalStateFuture = context.metaStorageManager().get(createStateKey)
                .thenApply(createGlobalStateEntry -> {
                    if (SnapshotUtils.isMissing(createGlobalStateEntry)) {
                        throw new SnapshotNotFoundException(targetSnapshotId);
                    }

                    CreateSnapshotGlobalState createGlobalState = deserialize(createGlobalStateEntry.value());

                    validateForDeletion(createGlobalState);

                    return createGlobalState;
                });

        // Deletion is prepared on the thread pool under the busy lock, and the returned ID belongs
        // to the deletion operation, not the target snapshot.
        return createGlobalStateFuture
                .thenComposeAsync(
                        createGlobalState -> inBusyLockAsync(context.busyLock(), () -> {
                            SnapshotCoordinatorState coordinatorState = new SnapshotCoordinatorState(term, ongoingSnapshots, rebalanceWatch);
                            SnapshotDeletionProcess deletionProcess = new SnapshotDeletionProcess(context, coordinatorState);

                            return deletionProcess.prepareSnapshotDeletion(createGlobalState, startTime())
                                    .thenApply(GlobalSnapshotState::operationId);
                        }),
                        context.threadPool()
                );
    }

    /**
     * Validates the snapshot entry metadata for deletion. Throws an exception in case snapshot isn't in {@link
     * SnapshotStatus#COMPLETED} or {@link SnapshotStatus#FAILED} state.
     *
     * @param createGlobalState Snapshot metadata.
     */
    private static void validateForDeletion(CreateSnapshotGlobalState createGlobalState) {
        // FAILED snapshots may be deleted, unlike restoration, so partial results of a failed
        // creation can be removed.
        switch (createGlobalState.status()) {
            case COMPLETED:
            case FAILED:
                return;
            // A snapshot still in progress cannot be deleted; both STARTED and PREPARED give the
            // same "not in COMPLETED state" message.
            case STARTED:
            case PREPARED:
                throw new SnapshotIllegalArgumentException(
                        String.format("Snapshot with ID %s is not in COMPLETED state.", createGlobalState.snapshotId())
                );
            default:
                throw new SnapshotIllegalArgumentException(
                        String.format("Snapshot with ID %s has an unknown status: %s", createGlobalState.snapshotId(),
                                createGlobalState.status())
                );
        }
    }

    /**
     * Validates the snapshot entry metadata for restoration. Throws an exception in case snapshot isn't in {@link
     * SnapshotStatus#COMPLETED} state.
     *
     * @param createGlobalState Snapshot metadata.
     */
    private static void validateForRestoration(CreateSnapshotGlobalState createGlobalState) {
        // Only COMPLETED is accepted; each other known status gets its own message, and any other
        // value falls to the default branch.
        switch (createGlobalState.status()) {
            case COMPLETED:
                return;
            // A failed snapshot has its own message, telling it apart from one still in progress.
            case FAILED:
                throw new SnapshotIllegalArgumentException(
                    String.format("Snapshot with ID %s is in FAILED state, can not restore.", createGlobalState.snapshotId())
                );
            case STARTED:
            case PREPARED:
                throw new SnapshotIllegalArgumentException(
                    String.format("Snapshot with ID %s is not in COMPLETED state.", createGlobalState.snapshotId())
                );
            default:
                throw new SnapshotIllegalArgumentException(
                    String.format("Snapshot with ID %s has an unknown status: %s", createGlobalState.snapshotId(),
                            createGlobalState.status())
                );
        }
    }

    /**
     * Start times come from the physical part of the hybrid clock in epoch milliseconds, so they
     * follow the cluster clock instead of system time.
     */
    private Instant startTime() {
        return Instant.ofEpochMilli(context.clock().current().getPhysical());
    }
}
