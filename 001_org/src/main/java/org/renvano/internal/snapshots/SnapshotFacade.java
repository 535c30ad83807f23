/*
 * Client-side entry point for snapshot operations: create, restore and delete requests are built
 * as network messages and sent to the node that currently leads the meta storage Raft group, which
 * is treated as the snapshot coordinator, and the future completes with the operation ID it
 * returns. The read methods never contact the coordinator. They look up global and per-node state
 * entries in meta storage for each of the three operation types, decode them into
 * SnapshotOperation views and merge the results. The facade keeps no state of its own beyond its
 * injected services and the message factory.
 */
package org.renvano.internal.snapshots;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.failedFuture;
import static org.apache.ignite3.internal.util.ByteUtils.fromBytes;
import static org.apache.ignite3.internal.util.CompletableFutures.emptyListCompletedFuture;
import static org.renvano.internal.snapshots.communication.metastorage.OperationType.CREATE;
import static org.renvano.internal.snapshots.communication.metastorage.OperationType.DELETE;
import static org.renvano.internal.snapshots.communication.metastorage.OperationType.RESTORE;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow.Publisher;

import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.metastorage.impl.MetaStorageManagerImpl;
import org.apache.ignite3.internal.metastorage.impl.MetaStorageServiceImpl;
import org.apache.ignite3.internal.network.ClusterService;
import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.raft.Peer;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotOperation;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotType;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.subscription.ListAccumulator;
import org.renvano.internal.snapshots.communication.messages.ErrorResponseMessage;
import org.renvano.internal.snapshots.communication.messages.NotCoordinatorMessage;
import org.renvano.internal.snapshots.communication.messages.SnapshotMessagesFactory;
import org.renvano.internal.snapshots.communication.messages.SuccessResponseMessage;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.GlobalSnapshotState;
import org.renvano.internal.snapshots.communication.metastorage.LocalSnapshotState;
import org.renvano.internal.snapshots.communication.metastorage.OperationType;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.jetbrains.annotations.Nullable;

/**
 * Facade for snapshot operations.
 */
public class SnapshotFacade {
    private final ClusterService clusterService;
    private final MetaStorageManagerImpl metaStorageManager;
    private final HybridClock clock;

    /**
     * Builder source for every outgoing request; each public command method builds a fresh message
     * from it.
     */
    private final SnapshotMessagesFactory messagesFactory = new SnapshotMessagesFactory();

    /** Constructor. */
    public SnapshotFacade(
            ClusterService clusterService,
            MetaStorageManagerImpl metaStorageManager,
            HybridClock clock
    ) {
        this.clusterService = clusterService;
        this.metaStorageManager = metaStorageManager;
        this.clock = clock;
    }

    /**
     * Creates a snapshot of the given tables.
     *
     * @param snapshotType whether a snapshot is full or delta.
     * @param tableNames names of tables to snapshot.
     * @return The snapshot operation ID.
     */
    public CompletableFuture<Long> createSnapshot(
            SnapshotType snapshotType,
            Set<String> tableNames
    ) {
        // Always passes a non-null instant, so the null fallback in the three-argument overload is
        // only reached by callers that pass null themselves.
        return createSnapshot(snapshotType, tableNames, Instant.now());
    }

    /**
     * Creates a snapshot of the given tables.
     *
     * @param snapshotType whether a snapshot is full or delta.
     * @param tableNames names of tables to snapshot.
     * @param timestamp timestamp as of which the snapshot is to be taken (i.e. its content must be consistent
     *     with the database as of this timestamp); current time if {@code null}.
     * @return The snapshot operation ID.
     */
    public CompletableFuture<Long> createSnapshot(
            SnapshotType snapshotType,
            Set<String> tableNames,
            @Nullable Instant timestamp
    ) {
        // Only epoch milliseconds are packed into the hybrid timestamp, with no logical part, so
        // an instant such as 12:00:00.250 and one a few microseconds later map to the same value.
        long hybridTimestampLong = HybridTimestamp.physicalToLong((timestamp == null ? Instant.now() : timestamp).toEpochMilli());

        NetworkMessage createSnapshotMessage = messagesFactory.createSnapshotMessage()
                .snapshotTypeOrdinal(snapshotType.ordinal())
                .tableNames(tableNames)
                .timestampLong(hybridTimestampLong)
                .build();

        // The future completes with the operation ID assigned by the coordinator, not with a
        // locally generated one.
        return sendToSnapshotCoordinator(createSnapshotMessage);
    }

    /**
     * Restores all tables from the provided snapshot.
     *
     * @param targetSnapshotId the ID of the snapshot from which to restore.
     * @return The snapshot operation ID.
     */
    public CompletableFuture<Long> restoreFullSnapshot(long targetSnapshotId) {
        // An empty table set asks the coordinator to restore every table in the snapshot.
        return restoreFullSnapshot(targetSnapshotId, Set.of());
    }

    /**
     * Restores tables from the provided snapshot. Only the specified tables will be restored.
     *
     * @param targetSnapshotId the ID of the snapshot from which to restore.
     * @param tableNames the names of tables which will be restored from the snapshot. This set should be empty to
     *     restore all tables in the snapshot.
     * @return The snapshot operation ID.
     */
    public CompletableFuture<Long> restoreFullSnapshot(long targetSnapshotId, Set<String> tableNames) {
        // Unlike creation, the timestamp here comes from the hybrid clock, so it carries the
        // clock's logical component as well.
        NetworkMessage restoreSnapshotMessage = messagesFactory.restoreSnapshotMessage()
                .targetSnapshotId(targetSnapshotId)
                .timestampLong(clock.nowLong())
                .tableNames(tableNames)
                .build();

        return sendToSnapshotCoordinator(restoreSnapshotMessage);
    }

    /**
     * Deletes the specified snapshot.
     *
     * @param targetSnapshotId the ID of the snapshot to be deleted.
     * @return The snapshot operation ID.
     */
    public CompletableFuture<Long> deleteSnapshot(long targetSnapshotId) {
        // Deletion carries no table set; the coordinator works from the target snapshot ID alone.
        NetworkMessage deleteSnapshotMessage = messagesFactory.deleteSnapshotMessage()
                .targetSnapshotId(targetSnapshotId)
                .timestampLong(clock.nowLong())
                .build();

        return sendToSnapshotCoordinator(deleteSnapshotMessage);
    }

    /**
     * Returns a list of all snapshot operations stored in the meta storage.
     *
     * @return The list of snapshot operations.
     */
    public CompletableFuture<List<SnapshotOperation>> getSnapshotOperationsList() {
        // The three prefix scans are started before any is awaited, so they run concurrently.
        CompletableFuture<List<SnapshotOperation>> createOperations = getOperationsByType(CREATE);
        CompletableFuture<List<SnapshotOperation>> restoreOperations = getOperationsByType(RESTORE);
        CompletableFuture<List<SnapshotOperation>> deleteOperations = getOperationsByType(DELETE);

        // Result order is create, then restore, then delete, each in the order its scan delivered
        // entries.
        return combineFutureLists(createOperations, restoreOperations, deleteOperations);
    }

    /**
     * Returns snapshot operation by its identifier.
     *
     * @param operationId the identifier of the snapshot operation.
     * @param allNodes if true, retrieves information from all nodes participating in the operation; otherwise, only the global
     *     operation state.
     * @return The list of snapshot operation entries.
     */
    public CompletableFuture<List<SnapshotOperation>> getOperationById(long operationId, boolean allNodes) {
        CompletableFuture<List<SnapshotOperation>> createOperations = getOperations(operationId, allNodes, CREATE);
        CompletableFuture<List<SnapshotOperation>> restoreOperations = getOperations(operationId, allNodes, RESTORE);
        CompletableFuture<List<SnapshotOperation>> deleteOperations = getOperations(operationId, allNodes, DELETE);

        // An ID present in none of the three key spaces is reported as an illegal argument rather
        // than an empty list.
        return combineFutureLists(createOperations, restoreOperations, deleteOperations)
                .thenApply(operations -> {
                    if (operations.isEmpty()) {
                        // Thrown inside thenApply, so callers see the returned future fail with
                        // this exception wrapped in a CompletionException.
                        throw new SnapshotIllegalArgumentException("Operation with ID " + operationId + " not found");
                    }

                    return operations;
                });
    }

    private CompletableFuture<List<SnapshotOperation>> getOperations(long operationId, boolean allNodes, OperationType operation) {
        // The same operation ID is looked up under each type's key space, because an ID is only
        // meaningful together with its type.
        ByteArray globalKey = operation.metastorageGlobalKey(operationId);

        CompletableFuture<Entry> globalEntry = metaStorageManager.get(globalKey);

        // Without allNodes the answer is at most one entry: the decoded global state, or nothing
        // if the key holds no value.
        if (!allNodes) {
            return globalEntry.thenApply(entry -> {
                SnapshotOperation snapshotOperation = getGlobalSnapshotOperation(entry, operation);

                return snapshotOperation == null ? List.of() : List.of(snapshotOperation);
            });
        }

        // With allNodes, the per-node entries are fetched only after the global entry is known to
        // exist.
        return globalEntry.thenCompose(entry ->
                retrieveLocalStatesInfo(entry, operationId, operation));
    }

    private CompletableFuture<List<SnapshotOperation>> getOperationsByType(OperationType operation) {
        CompletableFuture<List<SnapshotOperation>> result = new CompletableFuture<>();

        // Each scanned entry is decoded as a global state of this one operation type, so the
        // prefix must contain only that type's global keys.
        var accumulator = new ListAccumulator<Entry, SnapshotOperation>(entry -> getGlobalSnapshotOperation(entry, operation));

        Publisher<Entry> cursor = metaStorageManager.prefix(operation.metastorageGlobalPrefix());

        // The subscriber completes the result future when the cursor finishes, which links this
        // asynchronous scan to the returned future.
        cursor.subscribe(accumulator.toSubscriber(result));

        return result;
    }

    private CompletableFuture<List<SnapshotOperation>> retrieveLocalStatesInfo(
            Entry globalEntry,
            long operationId,
            OperationType operation
    ) {
        // A missing global state means the operation does not exist for this type, so no local
        // scan is issued.
        SnapshotOperation globalOperation = getGlobalSnapshotOperation(globalEntry, operation);

        if (globalOperation == null) {
            return emptyListCompletedFuture();
        }

        CompletableFuture<List<SnapshotOperation>> localEntries = new CompletableFuture<>();

        // Every local entry is decorated with the global operation's fields, yielding one row per
        // node that recorded a state.
        var accumulator = new ListAccumulator<Entry, SnapshotOperation>(local -> getLocalSnapshotOperation(globalOperation, local, operation));

        Publisher<Entry> cursorLocal = metaStorageManager.prefix(operation.metastorageLocalPrefix(operationId));

        cursorLocal.subscribe(accumulator.toSubscriber(localEntries));

        // When no node has written a local state yet, the global view is returned instead so the
        // operation still shows up.
        return localEntries.thenApply(locals -> {
            if (locals.isEmpty()) {
                return List.of(globalOperation);
            } else {
                return locals;
            }
        });
    }

    private static @Nullable SnapshotOperation getGlobalSnapshotOperation(Entry entry, OperationType operation) {
        // A key with no stored value yields null, which callers treat as "no such operation".
        if (entry.value() == null) {
            return null;
        }

        // The cast that follows depends on the operation type matching the key space the entry
        // came from; for example, a CREATE key must hold a CreateSnapshotGlobalState.
        GlobalSnapshotState state = fromBytes(entry.value());

        Long targetSnapshotId;
        Long baseSnapshotId;

        // Creation records the snapshot it builds on (baseSnapshotId), while restore and delete
        // record the snapshot they act on (targetSnapshotId); the other field stays null.
        switch (operation) {
            case CREATE:
                targetSnapshotId = null;
                baseSnapshotId = ((CreateSnapshotGlobalState) state).baseSnapshotId();

                break;
            case RESTORE:
                targetSnapshotId = ((RestoreSnapshotGlobalState) state).targetSnapshotId();
                baseSnapshotId = null;

                break;
            case DELETE:
                targetSnapshotId = ((DeleteSnapshotGlobalState) state).targetSnapshotId();
                baseSnapshotId = null;

                break;
            default:
                throw new IllegalStateException("Unexpected operation type: " + operation);
        }

        // The last two slots, which the per-node view fills with node name and row count, stay
        // null in the global view.
        return new SnapshotOperation(
                state.operationId(),
                state.status().name(),
                operation.name(),
                state.timestamp().getPhysical(),
                targetSnapshotId,
                baseSnapshotId,
                state.tableNames(),
                state.description(),
                null,
                null
        );
    }

    private static SnapshotOperation getLocalSnapshotOperation(
            SnapshotOperation globalOperation,
            Entry localStateEntry,
            OperationType operation
    ) {
        // Only status, error message and row count come from the local state; all other fields are
        // copied from the global view.
        LocalSnapshotState local = fromBytes(localStateEntry.value());

        // The node name is parsed out of the local key itself, not stored in the value.
        String nodeName = operation.nodeName(localStateEntry.key());

        // The local error message goes into the slot the global view uses for its description.
        return new SnapshotOperation(
                globalOperation.operationId(),
                local.status().name(),
                globalOperation.operation().name(),
                globalOperation.startTimeEpochMilli(),
                globalOperation.targetSnapshotId(),
                globalOperation.baseSnapshotId(),
                globalOperation.tableNames(),
                local.errorMessage(),
                nodeName,
                local.numRows()
        );
    }

    private static <T> CompletableFuture<List<T>> combineFutureLists(
            CompletableFuture<List<T>> first,
            CompletableFuture<List<T>> second,
            CompletableFuture<List<T>> third
    ) {
        return CompletableFutures.allOfToList(first, second, third)
                .thenApply(lists -> {
                    // The list is presized to the exact total; for example, 2 creates, 0 restores
                    // and 1 delete give capacity 3.
                    var result = new ArrayList<T>(lists.get(0).size() + lists.get(1).size() + lists.get(2).size());

                    result.addAll(lists.get(0));
                    result.addAll(lists.get(1));
                    result.addAll(lists.get(2));

                    return result;
                });
    }

    /**
     * The meta storage service is resolved again on every call, including retries, so each attempt
     * uses the current Raft group client.
     */
    private CompletableFuture<Long> sendToSnapshotCoordinator(NetworkMessage message) {
        return metaStorageManager.metaStorageService()
                .thenApply(MetaStorageServiceImpl::raftGroupService)
                .thenCompose(msRaftService -> {
                    Peer leader = msRaftService.leader();
                    // With no known leader, the leader is refreshed and the whole send is repeated
                    // from the start.
                    if (leader == null) {
                        return msRaftService.refreshLeader().thenCompose(v -> sendToSnapshotCoordinator(message));
                    }

                    // The request goes to the leader's consistent ID with a fixed timeout; the
                    // reply decides the outcome.
                    return clusterService.messagingService().invoke(leader.consistentId(), message, 10_000)
                            .exceptionally(e -> {
                                // Transport failures or timeouts are rethrown as a
                                // SnapshotException, which fails the chained future and skips the
                                // response handling below.
                                throw new SnapshotException("Unable to start snapshot operation: " + e.getMessage(), e);
                            })
                            .thenCompose(response -> {
                                if (response instanceof SuccessResponseMessage) {
                                    return completedFuture(((SuccessResponseMessage) response).operationId());
                                }

                                // The contacted node is no longer the coordinator, so the leader
                                // is refreshed and the message is resent to whoever leads now.
                                if (response instanceof NotCoordinatorMessage) {
                                    return msRaftService.refreshLeader().thenCompose(v -> sendToSnapshotCoordinator(message));
                                }

                                // Coordinator-side errors are turned into local exceptions so
                                // callers can tell bad arguments from other failures.
                                if (response instanceof ErrorResponseMessage) {
                                    return failedFuture(mapException((ErrorResponseMessage) response));
                                }

                                return failedFuture(new AssertionError("Unexpected response type"));
                            });
                });
    }

    private static SnapshotException mapException(ErrorResponseMessage response) {
        // The illegal-argument flag selects the subclass, letting callers report input errors
        // separately; any other error becomes a plain SnapshotException.
        if (response.isIllegalArgument()) {
            return new SnapshotIllegalArgumentException(response.errorDescription());
        }

        return new SnapshotException(response.errorDescription());
    }
}
