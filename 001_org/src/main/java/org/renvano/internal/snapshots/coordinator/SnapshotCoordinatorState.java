/*
 * Bundles one coordinator term with the shared registry of ongoing operations, so each handler or
 * process built for an operation registers, removes and checks listeners by operation ID in the
 * same map.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.Map;

class SnapshotCoordinatorState {
    /** Coordinator leader term. */
    private final long term;

    /**
     * Map of ongoing snapshot operations, stores {@link LocalSnapshotStateListener}s for each snapshot operation
     * by {@link org.renvano.internal.snapshots.communication.metastorage.GlobalSnapshotState#operationId()}.
     */
    private final Map<Long, LocalSnapshotStateListener> ongoingSnapshots;

    /**
     * The map is kept by reference, so every state built over the same map sees the same entries.
     */
    SnapshotCoordinatorState(long term, Map<Long, LocalSnapshotStateListener> ongoingSnapshots) {
        this.term = term;
        this.ongoingSnapshots = ongoingSnapshots;
    }

    long term() {
        return term;
    }

    void onSnapshotOperationStarted(long operationId, LocalSnapshotStateListener listener) {
        ongoingSnapshots.put(operationId, listener);
    }

    void onSnapshotOperationComplete(long operationId) {
        ongoingSnapshots.remove(operationId);
    }

    boolean hasOngoingSnapshotOperation(long operationId) {
        return ongoingSnapshots.containsKey(operationId);
    }
}
