/*
 * Finishes a Create Snapshot operation once the base listener decides its outcome, that is, when
 * every expected node has completed or any node has failed. It builds one metastorage batch that
 * rewrites the snapshot's global state with the terminal status and removes each node's
 * local-state key. The base class applies this batch under its coordinator-term check. On failure,
 * the snapshot is first detached from its base snapshot's dependencies, and only then is the batch
 * built.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.util.ByteUtils;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;

/** Watch, listening to Snapshot Local States, and updating Global State once the completion is reached. */
class CreateSnapshotLocalStateWatch extends LocalSnapshotStateListener {
    /**
     * State the watch was created with; every field except status and description is copied from
     * it into the terminal global state.
     */
    private final CreateSnapshotGlobalState snapshotState;

    private final SnapshotOperations snapshotOperations;

    CreateSnapshotLocalStateWatch(
            SnapshotManagerContext context,
            SnapshotCoordinatorState snapshotCoordinatorState,
            CreateSnapshotGlobalState initialState
    ) {
        super(context, snapshotCoordinatorState, initialState.operationId(), initialState.nodeNames());

        snapshotState = initialState;
        snapshotOperations = new SnapshotOperations(context);
    }

    @Override
    protected String nodeNameFromKey(byte[] key) {
        return MetaStorageKeys.nodeNameFromCreateLocalStateKey(key);
    }

    @Override
    protected CompletableFuture<List<Operation>> onSnapshotCompleteImpl(long operationId, String nodeName) {
        // Success stores an empty description and needs no extra metastorage work, so the batch is
        // returned as an already completed future.
        return CompletableFuture.completedFuture(completeSnapshotOperations(SnapshotStatus.COMPLETED, ""));
    }

    @Override
    protected CompletableFuture<List<Operation>> onSnapshotFailedImpl(long operationId, String nodeName, String message) {
        // The dependency removal must finish before the batch is built; if that future fails,
        // thenApply never runs and no terminal batch is produced.
        return snapshotOperations.removeFromBaseSnapshotDependencies(snapshotState.baseSnapshotId(), snapshotState.snapshotId())
                .thenApply(v -> completeSnapshotOperations(SnapshotStatus.FAILED, message));
    }

    private List<Operation> completeSnapshotOperations(SnapshotStatus status, String description) {
        CreateSnapshotGlobalState newGlobalState = new CreateSnapshotGlobalState(
                status,
                snapshotState.nodeNames(),
                snapshotState.tableIds(),
                snapshotState.tableNames(),
                snapshotState.fromTs(),
                snapshotState.toTs(),
                description,
                snapshotState.baseSnapshotId(),
                snapshotState.dependentSnapshotIds()
        );

        // Capacity is one global-state put plus one removal per node, e.g. 4 for a three-node
        // snapshot.
        var operations = new ArrayList<Operation>(snapshotState.nodeNames().size() + 1);
        operations.add(Operations.put(MetaStorageKeys.createSnapshotGlobalStateKey(snapshotState.snapshotId()), ByteUtils.toBytes(newGlobalState)));

        // The local-state removals travel in the same batch as the status write, so the terminal
        // status and the cleanup are applied together.
        for (String nodeName : snapshotState.nodeNames()) {
            operations.add(Operations.remove(MetaStorageKeys.createSnapshotLocalStateKey(snapshotState.snapshotId(), nodeName)));
        }

        return operations;
    }
}
