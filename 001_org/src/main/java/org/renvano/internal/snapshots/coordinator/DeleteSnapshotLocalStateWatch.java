/*
 * Finishes a Delete Snapshot operation once the base listener reports completion by all expected
 * nodes or a failure from one of them. In both cases it builds a single metastorage batch that
 * stores the operation's global state with the terminal status and message and removes every
 * node's local-state key. The base listener then applies this batch under the coordinator-term
 * check. Both outcomes share one path, and nothing else runs before the batch is built.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.util.ByteUtils;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;

/** Watch listening to Local States used in Delete Snapshot operation, and updating the Global State if the Operation is complete. */
class DeleteSnapshotLocalStateWatch extends LocalSnapshotStateListener {
    /**
     * All fields except status and message are carried unchanged into the terminal global state.
     */
    private final DeleteSnapshotGlobalState snapshotState;

    DeleteSnapshotLocalStateWatch(
            SnapshotManagerContext context,
            SnapshotCoordinatorState snapshotCoordinatorState,
            DeleteSnapshotGlobalState initialState
    ) {
        super(context, snapshotCoordinatorState, initialState.operationId(), initialState.nodeNames());

        snapshotState = initialState;
    }

    @Override
    protected String nodeNameFromKey(byte[] key) {
        return MetaStorageKeys.nodeNameFromDeleteLocalStateKey(key);
    }

    @Override
    protected CompletableFuture<List<Operation>> onSnapshotCompleteImpl(long operationId, String nodeName) {
        // Completion stores an empty message.
        return updateStateAndRemoveLocalStates(SnapshotStatus.COMPLETED, "");
    }

    @Override
    protected CompletableFuture<List<Operation>> onSnapshotFailedImpl(long operationId, String nodeName, String message) {
        return updateStateAndRemoveLocalStates(SnapshotStatus.FAILED, message);
    }

    private CompletableFuture<List<Operation>> updateStateAndRemoveLocalStates(SnapshotStatus newStatus, String message) {
        DeleteSnapshotGlobalState newGlobalState = new DeleteSnapshotGlobalState(
                newStatus,
                snapshotState.nodeNames(),
                snapshotState.targetSnapshotId(),
                snapshotState.timestamp(),
                message,
                snapshotState.baseSnapshotId()
        );

        // Sized for one put plus one removal per node; the keys are addressed by operation id, not
        // by the target snapshot id.
        var operations = new ArrayList<Operation>(snapshotState.nodeNames().size() + 1);
        operations.add(Operations.put(MetaStorageKeys.deleteSnapshotGlobalStateKey(snapshotState.operationId()), ByteUtils.toBytes(newGlobalState)));

        for (String nodeName : snapshotState.nodeNames()) {
            operations.add(Operations.remove(MetaStorageKeys.deleteSnapshotLocalStateKey(snapshotState.operationId(), nodeName)));
        }

        // The batch is built synchronously and wrapped in a completed future to fit the
        // asynchronous contract of the base class.
        return CompletableFuture.completedFuture(operations);
    }
}
