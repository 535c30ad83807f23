/*
 * Runs the coordinator side of snapshot creation, restoration and deletion, reading and writing
 * global operation state in the meta storage. Each public entry point first gathers its inputs
 * asynchronously (catalog tables, the leader's logical topology, existing global states) and
 * validates them. It then hands off to a local-state watch it registers itself (creation) or to a
 * restoration or deletion process object. Every operation gets its own SnapshotCoordinatorState
 * built from the caller's term and the single ongoingSnapshots map, so per-operation listeners,
 * the topology listener and the recovery handlers all share one registry. The snapshot cache that
 * findBaseSnapshotId reads is initialised in onBecomeCoordinator.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.descriptors.CatalogSchemaDescriptor;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologyEventListener;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologySnapshot;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.lang.NodeStoppingException;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.dsl.Conditions;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotType;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.snapshots.SnapshotException;
import org.renvano.internal.snapshots.SnapshotIllegalArgumentException;
import org.renvano.internal.snapshots.SnapshotManager;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.SnapshotUtils;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.GlobalSnapshotState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.jetbrains.annotations.Nullable;

/**
 * This class is responsible for managing the snapshot operations on the coordinator node.
 */
public class SnapshotCoordinatorRole {
    /** Logger. */
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotManager.class);

    /** Maximum number of retries for a CAS operation. */
    private static final int MAX_CAS_RETRIES = 3;

    /** Local snapshot manager context. */
    private final SnapshotManagerContext context;

    /** Global snapshot cache. */
    private final SnapshotsCache cache;

    /**
     * Map of ongoing snapshot operations, stores {@link LocalSnapshotStateListener}s for each snapshot operation
     * by {@link GlobalSnapshotState#operationId()}.
     */
    private final Map<Long, LocalSnapshotStateListener> ongoingSnapshots = new ConcurrentHashMap<>();

    /** Set once the topology listener is registered, so that later terms do not register another. */
    private final AtomicBoolean topologyListenerAdded = new AtomicBoolean();

    /**
     * Constructor.
     *
     * @param context Local snapshot manager context.
     */
    public SnapshotCoordinatorRole(SnapshotManagerContext context) {
        // Every role instance builds its own snapshots cache from the given context; the private
        // constructor below only stores both.
        this(context, new SnapshotsCache(context));
    }

    private SnapshotCoordinatorRole(SnapshotManagerContext context, SnapshotsCache cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * Initializes the snapshot coordinator role or coordinator failover.
     * Initializes cache with existing snapshots and subscribes on local nodes failure,
     * starts snapshot recovery handlers on failover.
     * @param term Coordinator term.
     */
    public CompletableFuture<Void> onBecomeCoordinator(long term) {
        LOG.info("Node {} became Snapshot Coordinator, starting the failover process.", context.nodeName());

        // Registered on the first call only; it serves every term through ongoingSnapshots. Any ongoing
        // operation whose expected nodes include the departed node is failed on its behalf, with this
        // node's name as the reporter.
        if (topologyListenerAdded.compareAndSet(false, true)) {
            // Nothing in this class removes the listener, so it outlives any single term and acts
            // on whatever ongoingSnapshots holds when a node leaves.
            context.logicalTopologyService().addEventListener(new LogicalTopologyEventListener() {
                @Override
                public void onNodeLeft(LogicalNode leftNode, LogicalTopologySnapshot newTopology) {
                    // ConcurrentHashMap.forEach tolerates entries being added or removed while it
                    // runs, so an operation registered during the iteration may or may not be
                    // seen.
                    ongoingSnapshots.forEach((snapshotId, localStateListener) -> {
                        // Only operations that were expecting the departed node are failed; all
                        // others continue untouched.
                        if (localStateListener.expectedNodeNames().contains(leftNode.name())) {
                            localStateListener.onSnapshotFailed(
                                    context.nodeName(),
                                    String.format("Node %s has left the topology", leftNode.name())
                            );
                        }
                    });
                }
            });
        }

        // Cache loading starts before the subscriptions but does not gate them. The returned
        // future tracks only cache initialisation, so a caller waiting on it does not wait for the
        // recovery handlers.
        CompletableFuture<Void> cacheInitFuture = cache.init();
        // One state object carrying this term is shared by the three recovery handlers, so
        // whatever they register lands in the same ongoingSnapshots map used by new operations and
        // by the topology listener.
        SnapshotCoordinatorState snapshotCoordinatorState = new SnapshotCoordinatorState(
                term,
                ongoingSnapshots
        );

        CreateSnapshotRecoveryHandler createSnapshotRecoveryHandler = new CreateSnapshotRecoveryHandler(
                context,
                snapshotCoordinatorState
        );
        // Each handler subscribes to the meta storage publisher over its own global-state prefix:
        // creation here, then restoration and deletion below.
        context.metaStorageManager()
                .prefix(MetaStorageKeys.createSnapshotGlobalStatePrefix())
                .subscribe(createSnapshotRecoveryHandler);

        RestoreSnapshotRecoveryHandler restoreSnapshotRecoveryHandler = new RestoreSnapshotRecoveryHandler(
                context,
                snapshotCoordinatorState
        );
        context.metaStorageManager()
                .prefix(MetaStorageKeys.restoreSnapshotGlobalStatePrefix())
                .subscribe(restoreSnapshotRecoveryHandler);

        DeleteSnapshotRecoveryHandler deleteSnapshotRecoveryHandler = new DeleteSnapshotRecoveryHandler(
                context,
                snapshotCoordinatorState
        );
        context.metaStorageManager()
                .prefix(MetaStorageKeys.deleteSnapshotGlobalStatePrefix())
                .subscribe(deleteSnapshotRecoveryHandler);

        return cacheInitFuture;
    }

    /**
     * Starts snapshot creation process.
     *
     * @param term Coordinator leader term.
     * @param snapshotType Snapshot type.
     * @param timestamp Timestamp for the new snapshot.
     * @param tablesToSave Tables to include in the snapshot. Empty set for all tables.
     * @return Future with the snapshot operation ID.
     */
    public CompletableFuture<Long> startSnapshotCreation(
            long term,
            SnapshotType snapshotType,
            HybridTimestamp timestamp,
            Set<String> tablesToSave
    ) {
        // Catalog reads at the snapshot timestamp are only chained after schema metadata up to
        // that timestamp is complete, and the table lookup itself runs on the thread pool.
        CompletableFuture<Set<CatalogTableDescriptor>> tablesFuture = context.schemaSyncService()
                .waitForMetadataCompleteness(timestamp)
                .thenApplyAsync(v -> {
                    // While the node is stopping the busy lock refuses entry. Throwing a
                    // CompletionException makes the stage fail with NodeStoppingException as its
                    // direct cause instead of a doubly wrapped exception.
                    if (!context.busyLock().enterBusy()) {
                        throw new CompletionException(new NodeStoppingException());
                    }

                    try {
                        // An empty request means every table in the catalog version active at the
                        // timestamp; otherwise each name is resolved, and any unknown name fails
                        // the whole request.
                        return tablesToSave.isEmpty()
                                ? getAllTables(timestamp)
                                : getTables(tablesToSave, timestamp);
                    } finally {
                        context.busyLock().leaveBusy();
                    }
                }, context.threadPool());

        // The topology is requested in parallel with the catalog lookup; both must succeed before
        // any global state is built.
        CompletableFuture<LogicalTopologySnapshot> logicalTopologyFuture = context.logicalTopologyService()
                .logicalTopologyOnLeader();

        // The combiner itself returns a future, so the stage yields a future of a future that
        // thenCompose(Function.identity()) flattens into the operation ID.
        return tablesFuture.thenCombineAsync(logicalTopologyFuture, (tables, topology) -> {
            // Both sets are presized from the descriptor count. IDs drive base-snapshot lookup,
            // and both IDs and names are stored in the new global state.
            var tableIds = new HashSet<Integer>(IgniteUtils.capacity(tables.size()));
            var tableNames = new HashSet<String>(IgniteUtils.capacity(tables.size()));
            for (CatalogTableDescriptor descriptor : tables) {
                tableIds.add(descriptor.id());
                tableNames.add(descriptor.name());
            }

            // With MAX_CAS_RETRIES at 3, the private overload may run up to four times: the first
            // attempt plus three retries after lost CAS races on the base state.
            return startSnapshotCreation(MAX_CAS_RETRIES, term, snapshotType, timestamp, tableIds, tableNames, topology);
        }, context.threadPool()).thenCompose(Function.identity());
    }

    /**
     * Builds and writes one new creation state. Topology, table sets, type and timestamp stay
     * fixed across attempts. Only the base snapshot is looked up again on each call, so a retry
     * compares against the base's current bytes and dependents.
     */
    private CompletableFuture<Long> startSnapshotCreation(
            int retriesLeft,
            long term,
            SnapshotType snapshotType,
            HybridTimestamp timestamp,
            Set<Integer> tableIds,
            Set<String> tableNames,
            LogicalTopologySnapshot topology
    ) {
        // getBaseSnapshot fills this with the exact stored bytes of the base state, which become
        // the CAS expectation. A fresh reference per attempt keeps a retry from comparing against
        // the previous attempt's bytes. It stays empty for full snapshots, where it is not read.
        AtomicReference<byte[]> baseSnapshotBytes = new AtomicReference<>();
        return getBaseSnapshotIfNeeded(snapshotType, tableIds, tableNames, baseSnapshotBytes)
                .thenComposeAsync(baseSnapshot -> {
                    // Every node in the topology captured for this request is listed as expected
                    // to take part in the snapshot.
                    Set<String> nodeNames = topology.nodes().stream()
                            .map(ClusterNodeImpl::name)
                            .collect(Collectors.toSet());

                    // A full snapshot starts at HybridTimestamp.MIN_VALUE with no base ID. An
                    // incremental one starts at the base's toTs and records the base's ID. Both
                    // end at the requested timestamp and begin with an empty description and no
                    // dependents.
                    CreateSnapshotGlobalState newSnapshot = new CreateSnapshotGlobalState(
                            SnapshotStatus.STARTED,
                            nodeNames,
                            tableIds,
                            tableNames,
                            baseSnapshot == null ? HybridTimestamp.MIN_VALUE : baseSnapshot.toTs(),
                            timestamp,
                            "",
                            baseSnapshot == null ? null : baseSnapshot.snapshotId(),
                            Collections.emptySet()
                    );

                    LOG.info("Starting snapshot creation, initial state: {}", newSnapshot);

                    // The watch gets its own coordinator state over the shared map. It is
                    // registered before the global state is written, so local-state entries under
                    // this snapshot's prefix that appear after the write are already covered.
                    CreateSnapshotLocalStateWatch localStateWatch = new CreateSnapshotLocalStateWatch(
                            context,
                            new SnapshotCoordinatorState(
                                    term,
                                    ongoingSnapshots
                            ),
                            newSnapshot
                    );
                    context.metaStorageManager().registerPrefixWatch(
                            MetaStorageKeys.createSnapshotLocalStatePrefix(newSnapshot.snapshotId()),
                            localStateWatch
                    );

                    if (baseSnapshot == null) {
                        // A full snapshot touches no other state, so its global state and the
                        // coordinator term for its operation are written together without a
                        // condition.
                        return context.metaStorageManager()
                                .putAll(Map.of(
                                        MetaStorageKeys.createSnapshotGlobalStateKey(newSnapshot.snapshotId()),
                                        ByteUtils.toBytes(newSnapshot),
                                        MetaStorageKeys.coordinatorTermKey(newSnapshot.operationId()),
                                        ByteUtils.longToBytes(term)
                                ))
                                .whenComplete(cancelOnFailure(localStateWatch))
                                .thenApply((v) -> newSnapshot.operationId());
                    } else {
                        // The set is copied before the new ID is added, leaving the decoded base
                        // state as read, while the copy records the new snapshot as dependent on
                        // the base.
                        Set<Long> newDependentSnapshotIds = new HashSet<>(baseSnapshot.dependentSnapshotIds());
                        newDependentSnapshotIds.add(newSnapshot.snapshotId());
                        // The rewritten base keeps every field of the state that was read, except
                        // dependentSnapshotIds.
                        CreateSnapshotGlobalState newBaseSnapshot = new CreateSnapshotGlobalState(
                                baseSnapshot.status(),
                                baseSnapshot.nodeNames(),
                                baseSnapshot.tableIds(),
                                baseSnapshot.tableNames(),
                                baseSnapshot.fromTs(),
                                baseSnapshot.toTs(),
                                baseSnapshot.description(),
                                baseSnapshot.baseSnapshotId(),
                                newDependentSnapshotIds
                        );

                        // CAS on the exact bytes of the base state read earlier. If
                        // anything in the base changed meanwhile, none of the three puts is
                        // applied.
                        return context.metaStorageManager().invoke(
                                Conditions.value(MetaStorageKeys.createSnapshotGlobalStateKey(baseSnapshot.snapshotId()))
                                        .eq(baseSnapshotBytes.get()),
                                List.of(
                                        Operations.put(
                                                MetaStorageKeys.createSnapshotGlobalStateKey(newSnapshot.snapshotId()),
                                                ByteUtils.toBytes(newSnapshot)
                                        ),
                                        Operations.put(
                                                MetaStorageKeys.createSnapshotGlobalStateKey(baseSnapshot.snapshotId()),
                                                ByteUtils.toBytes(newBaseSnapshot)
                                        ),
                                        Operations.put(
                                                MetaStorageKeys.coordinatorTermKey(newSnapshot.operationId()),
                                                ByteUtils.longToBytes(term)
                                        )
                                ),
                                List.of()).whenComplete(cancelOnFailure(localStateWatch)).thenComposeAsync(success -> {
                            // invoke yields true when the base bytes matched and all three puts
                            // were applied, and false when they differed and nothing was written.
                            // An exceptional completion has already cancelled the watch through
                            // cancelOnFailure.
                            if (success) {
                                return CompletableFuture.completedFuture(newSnapshot.operationId());
                            }

                            // A lost race wrote nothing, so this attempt's watch is unregistered
                            // and cancelled; a retry builds a new state and registers a watch of
                            // its own.
                            context.metaStorageManager().unregisterWatch(localStateWatch);
                            localStateWatch.cancel();

                            // Retry with the same parameters if CAS failed.
                            if (retriesLeft <= 0) {
                                LOG.warn("Failed to update base snapshot, can not CAS base snapshot state");

                                return CompletableFuture.failedFuture(new SnapshotException("Failed to update base snapshot after all retries, base snapshot is updated by another process"));
                            }
                            // Each retry passes one fewer remaining attempt. The call made with
                            // zero left fails on its first lost race instead of recursing.
                            return startSnapshotCreation(
                                    retriesLeft - 1,
                                    term,
                                    snapshotType,
                                    timestamp,
                                    tableIds,
                                    tableNames,
                                    topology
                            );
                        }, context.threadPool());
                    }
                }, context.threadPool());
    }

    /** A failed write of the new state leaves the watch bound to a state that does not exist: it is cancelled. */
    private static BiConsumer<Object, Throwable> cancelOnFailure(CreateSnapshotLocalStateWatch localStateWatch) {
        // Used with whenComplete, it neither changes the result nor swallows the exception; it
        // only cancels the watch when the write stage failed.
        return (v, e) -> {
            if (e != null) {
                localStateWatch.cancel();
            }
        };
    }

    private CompletableFuture<@Nullable CreateSnapshotGlobalState> getBaseSnapshotIfNeeded(
            SnapshotType snapshotType,
            Set<Integer> tableIds,
            Set<String> tableNames,
            AtomicReference<byte[]> baseSnapshotBytes
    ) {
        // Any other type throws synchronously. Because every caller runs inside an async stage,
        // the exception fails the returned operation future rather than escaping to the caller.
        switch (snapshotType) {
            case FULL:
                return CompletableFutures.nullCompletedFuture();
            case INCREMENTAL:
                return getBaseSnapshot(tableIds, tableNames, baseSnapshotBytes);
            default:
                throw new SnapshotIllegalArgumentException("Unknown snapshot type: " + snapshotType);
        }
    }

    /**
     * Returns the latest snapshot ID shared by every requested table, read from one cache frame so
     * all tables are compared against the same view. For tables {1, 2} whose latest snapshot is 7
     * for both, the result is 7; if table 2's latest is 9 instead, the result is null. An empty
     * set also yields null.
     */
    @Nullable
    private Long findBaseSnapshotId(Set<Integer> tableIds) {
        Long result = null;
        Iterator<Integer> it = tableIds.iterator();

        if (it.hasNext()) {
            SnapshotsCache.CacheFrame cacheFrame = cache.get();
            result = cacheFrame.getLatestSnapshotId(it.next());

            while (it.hasNext()) {
                Long snapshotId = cacheFrame.getLatestSnapshotId(it.next());

                // Objects.equals treats two null IDs as equal, so only a mismatch stops the scan
                // early; tables that all lack a snapshot still end with null.
                if (!Objects.equals(snapshotId, result)) {
                    result = null;
                    break;
                }
            }

        }
        return result;
    }

    private CompletableFuture<CreateSnapshotGlobalState> getBaseSnapshot(
            Set<Integer> tableIds,
            Set<String> tableNames,
            AtomicReference<byte[]> baseSnapshotBytes
    ) {
        // We need to find the latest snapshot that includes all tables.
        // We do it iterating through the tables and finding latest snapshotId for each table.
        Long baseSnapshotId = findBaseSnapshotId(tableIds);

        // Without a common base an incremental snapshot cannot be chained, so the request fails
        // before any watch is registered or any state is written.
        if (baseSnapshotId == null) {
            return CompletableFuture.failedFuture(new SnapshotException("No base snapshot found for the tables: " + tableNames));
        }

        // The cache only picks the candidate ID. The base state itself is read again from the meta
        // storage, and this read is what the later CAS compares against.
        return context.metaStorageManager().get(MetaStorageKeys.createSnapshotGlobalStateKey(baseSnapshotId))
                .thenApply(entry -> {
                    if (SnapshotUtils.isMissing(entry)) {
                        LOG.warn("Base snapshot with ID {} is missing, can not use it for the new snapshot", baseSnapshotId);

                        throw new SnapshotException("Base snapshot is not longer available");
                    }
                    // The raw bytes are kept before decoding so the CAS condition compares byte
                    // for byte with exactly what is stored.
                    baseSnapshotBytes.set(entry.value());
                    CreateSnapshotGlobalState result = ByteUtils.fromBytes(entry.value());
                    // Only a COMPLETED snapshot can serve as a base; any other status fails the
                    // request.
                    if (result.status() != SnapshotStatus.COMPLETED) {
                        LOG.warn("Base snapshot with ID {} is in {} state, can not use it for new incremental snapshot", baseSnapshotId, result.status());
                        throw new SnapshotException("Base snapshot is in inconsistent state");
                    }
                    return result;
                });
    }

    /**
     * Starts snapshot restoring process.
     *
     * @param term Coordinator leader term.
     * @param timestamp Restoration timestamp.
     * @param targetSnapshotId Restoring snapshot ID.
     * @param tablesToRestore Tables to restore.
     * @return Future with the snapshot operation ID.
     */
    public CompletableFuture<Long> prepareSnapshotRestoration(
            long term,
            HybridTimestamp timestamp,
            long targetSnapshotId,
            Set<String> tablesToRestore
    ) {
        // The target's creation state must exist and be COMPLETED. The decoded state is not used
        // further; only a successful validation lets the rest proceed.
        CompletableFuture<CreateSnapshotGlobalState> createGlobalStateFuture = context.metaStorageManager()
                .get(MetaStorageKeys.createSnapshotGlobalStateKey(targetSnapshotId))
                .thenApply((createGlobalStateEntry) -> getValidCreateGlobalState(
                        targetSnapshotId,
                        createGlobalStateEntry,
                        this::validateForRestoration
                ));

        // The topology is fetched only after validation succeeded, so an invalid target fails
        // without asking the leader.
        return createGlobalStateFuture
                .thenCompose((ignored) -> context.logicalTopologyService().logicalTopologyOnLeader())
                .thenApplyAsync(topology -> {
                    Set<String> nodeNames = topology.nodes().stream()
                            .map(ClusterNodeImpl::name)
                            .collect(Collectors.toSet());

                    // The restoration starts in PREPARED with the requested table names passed as
                    // given; unlike creation, they are not resolved against the catalog here.
                    RestoreSnapshotGlobalState restoreGlobalState = new RestoreSnapshotGlobalState(
                            SnapshotStatus.PREPARED,
                            nodeNames,
                            tablesToRestore,
                            targetSnapshotId,
                            timestamp,
                            ""
                    );

                    SnapshotCoordinatorState coordinatorState = new SnapshotCoordinatorState(
                            term,
                            ongoingSnapshots
                    );

                    SnapshotRestorationProcess restorationProcess = new SnapshotRestorationProcess(
                            context,
                            coordinatorState
                    );

                    // The ID returned is taken from the state built here, once the restoration
                    // process has finished preparing it.
                    return restorationProcess
                            .prepareSnapshotRestoration(restoreGlobalState)
                            .thenApply(v -> restoreGlobalState.operationId());
                }, context.threadPool()).thenCompose(Function.identity());
    }

    /**
     * Uses the catalog version active at the timestamp and copies its tables into a new HashSet
     * owned by the caller.
     */
    private Set<CatalogTableDescriptor> getAllTables(HybridTimestamp timestamp) {
        int catalogVersion = context.catalogManager().activeCatalogVersion(timestamp.longValue());
        return new HashSet<>(context.catalogManager().tables(catalogVersion));
    }

    private Set<CatalogTableDescriptor> getTables(Collection<String> tableNames, HybridTimestamp timestamp) {
        int catalogVersion = context.catalogManager().activeCatalogVersion(timestamp.longValue());
        // Names are looked up in the schema returned for that catalog version; when none is
        // returned, no name can be resolved and the request fails outright.
        CatalogSchemaDescriptor schemaDescriptor = context.catalogManager().schema(catalogVersion);

        if (schemaDescriptor == null) {
            throw new SnapshotException("Default schema does not exist.");
        }

        var tables = new HashSet<CatalogTableDescriptor>(IgniteUtils.capacity(tableNames.size()));
        List<String> missingTableNames = null;

        // Every name is checked before failing, so the error lists every missing table, sorted for
        // a stable message. Requesting c, a, b where a and c are unknown fails with [a, c].
        for (String tableName : tableNames) {
            CatalogTableDescriptor tableDescriptor = schemaDescriptor.table(tableName);

            if (tableDescriptor == null) {
                if (missingTableNames == null) {
                    missingTableNames = new ArrayList<>();
                }

                missingTableNames.add(tableName);

                continue;
            }

            tables.add(tableDescriptor);
        }

        if (missingTableNames != null) {
            Collections.sort(missingTableNames);

            throw new SnapshotIllegalArgumentException(
                    String.format("Tables with names %s do not exist.", missingTableNames)
            );
        }

        return tables;
    }

    /**
     * Starts snapshot deleting process.
     *
     * @param term Coordinator leader term.
     * @param timestamp Deletion timestamp.
     * @param targetSnapshotId Target snapshot ID to delete.
     */
    public CompletableFuture<Long> prepareSnapshotDeletion(
            long term,
            HybridTimestamp timestamp,
            long targetSnapshotId
    ) {
        // Both keys are fetched in one getAll call. The creation state decides whether the target
        // may be deleted, and the restoration lock points at a restoration that may involve it.
        ByteArray createStateKey = MetaStorageKeys.createSnapshotGlobalStateKey(targetSnapshotId);
        ByteArray restoreLockKey = MetaStorageKeys.restoreSnapshotLockKey();

        CompletableFuture<Map<ByteArray, Entry>> entriesFuture = context.metaStorageManager()
                .getAll(Set.of(createStateKey, restoreLockKey));

        // Both checks derive from the same read, so they see the same pair of entries.
        CompletableFuture<CreateSnapshotGlobalState> createGlobalStateFuture =
                entriesFuture.thenApply(map -> {
                    Entry createGlobalStateEntry = map.get(createStateKey);

                    return getValidCreateGlobalState(
                            targetSnapshotId,
                            createGlobalStateEntry,
                            this::validateForDeletion
                    );
                });

        CompletableFuture<RestoreSnapshotGlobalState> restoreGlobalStateFuture =
                entriesFuture.thenCompose(map -> {
                    // When the lock entry is present, its value is decoded as the operation ID of
                    // a restoration.
                    Entry restoreLockEntry = map.get(restoreLockKey);

                    return findValidTargetRestoreGlobalState(
                            targetSnapshotId,
                            restoreLockEntry
                    );
                });

        // Deletion starts only if both checks pass. The restoration state is null when there is no
        // lock or when the locked restoration targets another snapshot. The process is built and
        // started inside the busy lock, and the nested future is then flattened.
        return createGlobalStateFuture
                .thenCombineAsync(
                        restoreGlobalStateFuture,
                        (createGlobalState, restoreGlobalStateNullable) -> IgniteUtils.inBusyLockAsync(
                                context.busyLock(), () -> {
                                    SnapshotCoordinatorState coordinatorState = new SnapshotCoordinatorState(
                                            term,
                                            ongoingSnapshots
                                    );

                                    SnapshotDeletionProcess deletionProcess = new SnapshotDeletionProcess(
                                            context,
                                            coordinatorState
                                    );

                                    return deletionProcess
                                            .prepareSnapshotDeletion(
                                                    timestamp,
                                                    createGlobalState,
                                                    restoreGlobalStateNullable
                                            )
                                            .thenApply(GlobalSnapshotState::operationId);
                                }), context.threadPool())
                .thenCompose(Function.identity());
    }

    /**
     * Shared by restoration and deletion. A missing entry is reported as a nonexistent snapshot;
     * otherwise the decoded state goes through the caller's validator, which rejects it by
     * throwing.
     */
    private CreateSnapshotGlobalState getValidCreateGlobalState(
            long targetSnapshotId,
            Entry createGlobalStateEntry,
            Consumer<CreateSnapshotGlobalState> validator
    ) {
        if (SnapshotUtils.isMissing(createGlobalStateEntry)) {
            throw new SnapshotIllegalArgumentException(
                    String.format("Snapshot with ID %d does not exist.", targetSnapshotId)
            );
        }

        CreateSnapshotGlobalState createGlobalState = ByteUtils.fromBytes(createGlobalStateEntry.value());

        validator.accept(createGlobalState);

        return createGlobalState;
    }

    /**
     * FAILED reaches the same break as COMPLETED, so both may be deleted; an unfinished snapshot
     * is rejected.
     */
    private void validateForDeletion(CreateSnapshotGlobalState createGlobalState) {
        switch (createGlobalState.status()) {
            case FAILED:
                // Failed snapshot can be deleted, nothing more to do.
            case COMPLETED:
                break;
            case STARTED:
            case PREPARED:
                throw new SnapshotIllegalArgumentException(
                        String.format(
                                "Snapshot with ID %d is not in COMPLETED state.",
                                createGlobalState.snapshotId()
                        )
                );
            default:
                throw new SnapshotIllegalArgumentException(
                        String.format(
                                "Snapshot with ID %d has an unknown status: %s",
                                createGlobalState.snapshotId(),
                                createGlobalState.status()
                        )
                );
        }
    }

    /**
     * Restoration is stricter than deletion: only COMPLETED passes, and a FAILED snapshot is
     * rejected.
     */
    private void validateForRestoration(CreateSnapshotGlobalState createGlobalState) {
        switch (createGlobalState.status()) {
            case FAILED:
                throw new SnapshotIllegalArgumentException(
                        String.format(
                                "Snapshot with ID %d is in FAILED state, can not restore.",
                                createGlobalState.snapshotId()
                        )
                );
            case COMPLETED:
                break;
            case STARTED:
            case PREPARED:
                throw new SnapshotIllegalArgumentException(
                        String.format(
                                "Snapshot with ID %d is not in COMPLETED state.",
                                createGlobalState.snapshotId()
                        )
                );
            default:
                throw new SnapshotIllegalArgumentException(
                        String.format(
                                "Snapshot with ID %d has an unknown status: %s",
                                createGlobalState.snapshotId(),
                                createGlobalState.status()
                        )
                );
        }
    }

    /**
     * Returns null when there is no lock, or when the locked restoration targets a different
     * snapshot, so deletion of this one is not blocked. A lock whose restoration state entry is
     * missing rejects the deletion. For a restoration of this snapshot, STARTED or PREPARED
     * rejects, while FAILED or COMPLETED hands the state on to the deletion process.
     */
    private CompletableFuture<RestoreSnapshotGlobalState> findValidTargetRestoreGlobalState(
            long targetSnapshotId,
            Entry restoreLockEntry
    ) {
        // No restoration lock, nothing to validate.
        if (SnapshotUtils.isMissing(restoreLockEntry)) {
            return CompletableFutures.<RestoreSnapshotGlobalState>nullCompletedFuture();
        }

        long restorationOperationId = ByteUtils.bytesToLong(restoreLockEntry.value());

        return context.metaStorageManager().get(MetaStorageKeys.restoreSnapshotGlobalStateKey(restorationOperationId))
                .thenApply((restoreEntry) -> {
                    if (SnapshotUtils.isMissing(restoreEntry)) {
                        throw new SnapshotIllegalArgumentException(
                                String.format(
                                        "Previous restoration with ID %d finished with failure, removing snapshot is not possible now",
                                        restorationOperationId
                                )
                        );
                    }

                    RestoreSnapshotGlobalState currentRestoreState = ByteUtils.fromBytes(restoreEntry.value());

                    // A restoration of another snapshot does not concern this deletion, so no
                    // state is passed on.
                    if (currentRestoreState.targetSnapshotId() != targetSnapshotId) {
                        return null;
                    }

                    switch (currentRestoreState.status()) {
                        case FAILED:
                            // We can delete snapshot with failed restoration, nothing to do more.
                        case COMPLETED:
                            break;
                        case STARTED:
                        case PREPARED:
                            throw new SnapshotIllegalArgumentException(
                                    String.format(
                                            "Restoration for snapshot with ID %d is in progress.",
                                            targetSnapshotId
                                    )
                            );
                        default:
                            throw new SnapshotIllegalArgumentException(
                                    String.format(
                                            "Restoration for snapshot with ID %d has an unknown status: %s",
                                            targetSnapshotId,
                                            currentRestoreState.status()
                                    )
                            );
                    }

                    return currentRestoreState;
                });
    }
}
