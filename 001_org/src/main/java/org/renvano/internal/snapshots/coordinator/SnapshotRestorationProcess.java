/*
 * Starts a snapshot restore in two phases. The first phase reads the snapshot's metadata and
 * checks that the requested tables exist in it and that the given nodes cover every node of the
 * snapshot. It then takes the cluster-wide restore lock in a conditional meta-storage invoke that
 * also stores the prepared global state and the coordinator term, and the returned future follows
 * only this phase. Once the lock is held, the second phase runs on the thread pool without being
 * awaited: it locks existing tables and creates temporary ones through the catalog, registers a
 * RestoreSnapshotLocalStateWatch, and publishes a STARTED state only if no newer coordinator term
 * is stored.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.dsl.Conditions;
import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CollectionUtils;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.renvano.internal.snapshots.SnapshotException;
import org.renvano.internal.snapshots.SnapshotIllegalArgumentException;
import org.renvano.internal.snapshots.SnapshotManager;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.SnapshotUtils;
import org.renvano.internal.snapshots.catalog.CreateTemporaryTablesCommand;
import org.renvano.internal.snapshots.catalog.SwitchTablesAccessCommand;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.renvano.internal.snapshots.meta.SnapshotMeta;

/**
 * Encapsulate the distributed steps of a Snapshot restoration process.
 *
 * @see SnapshotCoordinatorState
 */
class SnapshotRestorationProcess {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotManager.class);

    /**
     * Extra attempts at taking the restore lock after an unexplained condition failure; 3 means up
     * to four invokes in total.
     */
    private static final int RETRY_COUNT = 3;

    private final SnapshotManagerContext context;

    private final SnapshotCoordinatorState snapshotCoordinatorState;

    SnapshotRestorationProcess(SnapshotManagerContext context, SnapshotCoordinatorState snapshotCoordinatorState) {
        this.context = context;
        this.snapshotCoordinatorState = snapshotCoordinatorState;
    }

    /**
     * Completes once the restore lock is taken. The restoration started afterwards is not chained
     * into the returned future, so its failures go to the watch rather than the caller.
     */
    CompletableFuture<Void> prepareSnapshotRestoration(RestoreSnapshotGlobalState preparedState) {
        return IgniteUtils.inBusyLockAsync(context.busyLock(), () -> {
            // The metadata is read on the calling thread before any meta-storage write.
            SnapshotMeta snapshotMeta = context.snapshotMetaSerializer().readSnapshotMeta(preparedState.targetSnapshotId());
            Set<String> tableNames = preparedState.tableNames();
            // The table-name checks below run against the metadata as left by filterTables.
            SnapshotUtils.filterTables(snapshotMeta, tableNames);
            Set<String> metaTableNames = snapshotMeta.tableSnapshotMetas().stream()
                    .map(table -> table.schema().tableDescriptor().name()).collect(Collectors.toSet());
            // Only counts are compared: requesting {a, b, c} when the metadata lists two tables
            // fails, and the message names the requested tables absent from metaTableNames,
            // sorted.
            if (!tableNames.isEmpty() && snapshotMeta.tableSnapshotMetas().size() < tableNames.size()) {
                List<String> missingTables = CollectionUtils.difference(tableNames, metaTableNames)
                        .stream().sorted().collect(Collectors.toList());
                return CompletableFuture.failedFuture(new SnapshotIllegalArgumentException(
                        String.format("Unable to restore snapshot %d. Some tables are missing from the target snapshot: %s",
                                preparedState.targetSnapshotId(), missingTables)));
            }

            // Every node that holds the snapshot must be in the state's node set: snapshot nodes
            // {n1, n2} against state nodes {n1, n3} fails and names [n2].
            if (!preparedState.nodeNames().containsAll(snapshotMeta.nodeNames())) {
                List<String> missingNodeNames = snapshotMeta.nodeNames().stream()
                        .filter(name -> !preparedState.nodeNames().contains(name))
                        .sorted()
                        .collect(Collectors.toList());
                return CompletableFuture.failedFuture(
                        new SnapshotException(String.format(
                                "Unable to prepare restoration of Snapshot %d. Some nodes are missing from the topology: %s",
                                preparedState.targetSnapshotId(), missingNodeNames)));
            }

            // The restore lock is one key for the whole cluster, not one per snapshot, so only one
            // restoration can hold it.
            ByteArray restoreGlobalKey = MetaStorageKeys.restoreSnapshotLockKey();
            ByteArray createdSnapshotKey = MetaStorageKeys.createSnapshotGlobalStateKey(preparedState.targetSnapshotId());

            final RestoreSnapshotGlobalState state;
            // An empty request is turned into an explicit set of all tables found in the metadata,
            // keeping the other fields of the prepared state.
            if (tableNames.isEmpty()) {
                state = new RestoreSnapshotGlobalState(
                        preparedState.status(),
                        preparedState.nodeNames(),
                        metaTableNames,
                        preparedState.targetSnapshotId(),
                        preparedState.timestamp(),
                        preparedState.description()
                );
            } else {
                state = preparedState;
            }
            // The state chosen here is both stored under the restore lock and handed to the watch,
            // so both see the same table set.
            CompletableFuture<Void> preparedStateInitFuture = initPreparedState(
                    state,
                    restoreGlobalKey,
                    createdSnapshotKey,
                    RETRY_COUNT
            );

            // This follow-up future is not kept; it runs only after the lock is taken and neither
            // delays nor fails the returned future.
            preparedStateInitFuture
                    .thenComposeAsync(ignored -> {
                        RestoreSnapshotLocalStateWatch localStateWatch = new RestoreSnapshotLocalStateWatch(
                                context,
                                snapshotCoordinatorState,
                                state,
                                snapshotMeta
                        );

                        return startSnapshotRestoration(localStateWatch, state);
                    }, context.threadPool());

            return preparedStateInitFuture;
        });
    }

    /**
     * Atomically stores the global state, the coordinator term and a restore lock holding this
     * operation ID, provided that no lock exists and the snapshot's create state does.
     */
    private CompletableFuture<Void> initPreparedState(
            RestoreSnapshotGlobalState state,
            ByteArray restoreGlobalKey,
            ByteArray createdSnapshotKey,
            int retryCount
    ) {
        List<Operation> operations = List.of(
                Operations.put(MetaStorageKeys.restoreSnapshotGlobalStateKey(state.operationId()), ByteUtils.toBytes(state)),
                Operations.put(
                        MetaStorageKeys.coordinatorTermKey(state.operationId()),
                        ByteUtils.longToBytes(snapshotCoordinatorState.term())
                ),
                Operations.put(restoreGlobalKey, ByteUtils.longToBytes(state.operationId()))
        );

        return context.metaStorageManager().invoke(
                        Conditions.and(
                                Conditions.notExists(restoreGlobalKey),
                                Conditions.exists(createdSnapshotKey)
                        ),
                        operations,
                        List.of()
                )
                .thenCompose(success -> {
                    // A failed condition writes nothing, so the two keys are read back to tell
                    // which part of the condition failed.
                    if (success) {
                        // We are good to start our restoration
                        return CompletableFutures.nullCompletedFuture();
                    }

                    return context.metaStorageManager().getAll(Set.of(createdSnapshotKey, restoreGlobalKey)).thenCompose(entries -> {
                        Entry createdSnapshotEntry = entries.get(createdSnapshotKey);
                        Entry restoreEntry = entries.get(restoreGlobalKey);

                        // A missing snapshot is reported ahead of a held lock when both apply.
                        if (SnapshotUtils.isMissing(createdSnapshotEntry)) {
                            return CompletableFuture.failedFuture(
                                    new SnapshotException(String.format(
                                            "Unable to start restoration of Snapshot %d: the Snapshot does not exist",
                                            state.targetSnapshotId())
                                    ));
                        }

                        if (!SnapshotUtils.isMissing(restoreEntry)) {
                            // The lock value is the holding operation's ID, as written by the
                            // third put above.
                            long currentRestorationOperationId = ByteUtils.bytesToLong(restoreEntry.value());

                            return CompletableFuture.failedFuture(
                                    new SnapshotException(String.format(
                                            "Unable to start restoration of Snapshot %d: another restoration operation %d is in progress",
                                            state.targetSnapshotId(), currentRestorationOperationId)
                                    ));
                        }

                        // The snapshot exists and no restoration holds the lock, so the condition failed unexpectedly; retry.
                        if (retryCount > 0) {
                            // Both reads showed a free lock and an existing snapshot, so the keys
                            // changed between the invoke and the read. retryCount counts down 3,
                            // 2, 1, 0, and a failure in the call with 0 ends in the error below.
                            return initPreparedState(
                                    state,
                                    restoreGlobalKey,
                                    createdSnapshotKey,
                                    retryCount - 1
                            );
                        }

                        return CompletableFuture.failedFuture(
                                new SnapshotException(String.format(
                                        "Unable to start restoration of Snapshot %d: another Snapshot is currently being restored",
                                        state.targetSnapshotId())
                                ));
                    });
                });
    }

    /**
     * Runs the catalog step, publishes the STARTED state and turns errors into a watch failure;
     * the future completes normally when a newer coordinator has taken over.
     */
    CompletableFuture<Void> startSnapshotRestoration(
            RestoreSnapshotLocalStateWatch localStateWatch,
            RestoreSnapshotGlobalState preparedState
    ) {
        // Existing tables are locked and temporary tables created before the STARTED state is
        // written.
        return lockExistingAndCreateTmpTables(preparedState.operationId(), localStateWatch.targetSnapshotMeta())
                .thenComposeAsync(ignored -> IgniteUtils.inBusyLockAsync(context.busyLock(), () -> {
                    LOG.info("Starting restoration of snapshot {}, ID of the operation: {}.",
                            preparedState.targetSnapshotId(), preparedState.operationId());

                    // Same fields as the prepared state, with the status set to STARTED.
                    RestoreSnapshotGlobalState startedState = new RestoreSnapshotGlobalState(
                            SnapshotStatus.STARTED,
                            preparedState.nodeNames(),
                            preparedState.tableNames(),
                            preparedState.targetSnapshotId(),
                            preparedState.timestamp(),
                            preparedState.description()
                    );

                    // Registered before the state write, so the watch is in place by the time
                    // nodes can see STARTED.
                    context.metaStorageManager().registerPrefixWatch(
                            MetaStorageKeys.restoreSnapshotLocalStatePrefix(startedState.operationId()), localStateWatch);

                    ByteArray coordinatorTermKey = MetaStorageKeys.coordinatorTermKey(startedState.operationId());
                    byte[] termBytes = ByteUtils.longToBytes(snapshotCoordinatorState.term());

                    // Writes only if the stored term is not above this coordinator's: a stored 5
                    // with own term 5 passes and rewrites 5, while a stored 6 fails and nothing is
                    // written.
                    return context.metaStorageManager()
                            .invoke(Conditions.value(coordinatorTermKey).le(termBytes),
                                    List.of(
                                            Operations.put(
                                                    MetaStorageKeys.restoreSnapshotGlobalStateKey(startedState.operationId()),
                                                    ByteUtils.toBytes(startedState)
                                            ),
                                            Operations.put(coordinatorTermKey, termBytes)
                                    ),
                                    List.of());
                }))
                .handle((success, e) -> {
                    // Errors from the catalog step or the invoke are reported to the watch, and
                    // the returned future follows that report.
                    if (e != null) {
                        LOG.error("Unable to start snapshot restoration, operation ID: {}",
                                e,
                                preparedState.operationId());
                        return localStateWatch.onSnapshotFailed(context.nodeName(), e.getMessage());
                    }

                    // False is not treated as an error: as the log notes, the new coordinator
                    // completes the process, and this path completes normally.
                    if (!success) {
                        LOG.info("Snapshot Coordinator has changed, Snapshot process will be completed by the new Coordinator.");
                    }
                    // Both branches return a future, which the following thenCompose(identity)
                    // flattens into the result.
                    return CompletableFutures.<Void>nullCompletedFuture();
                })
                .thenCompose(Function.identity());
    }

    /**
     * Both catalog commands go in one execute call, and temporary table names use a prefix derived
     * from the operation ID.
     */
    private CompletableFuture<?> lockExistingAndCreateTmpTables(long operationId, SnapshotMeta snapshotMeta) {
        return context.catalogManager().execute(List.of(
                SwitchTablesAccessCommand.lockTables(snapshotMeta),
                new CreateTemporaryTablesCommand(SnapshotManager.tmpTableNamePrefix(operationId), snapshotMeta)
        ));
    }
}
