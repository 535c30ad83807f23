/*
 * Recovers Delete Snapshot operations from their stored global state. For each entry not already
 * tracked by the coordinator state, only STARTED triggers recovery. The target snapshot is first
 * removed from its base snapshot's dependencies, a local-state watch is created, and the leader's
 * logical topology is checked. If participants are missing, the operation fails; otherwise the
 * watch is registered on the operation's local-state prefix and the stored local states are
 * replayed. Errors in the topology or replay chain also fail the operation through the watch, and
 * a PREPARED entry is only logged.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologySnapshot;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CollectionUtils;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.communication.metastorage.DeleteSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;

/**
 * Recovery for Delete Snapshot Operation. Before the recovery starts, the target Snapshot is removed from the dependencies
 * of its base Snapshot, then the Local States for the Operation are replayed in a regular way.
 */
class DeleteSnapshotRecoveryHandler extends RecoverySubscriber {
    private static final IgniteLogger LOG = Loggers.forClass(DeleteSnapshotRecoveryHandler.class);

    /**
     * Shared registry of running operations; the watch constructor adds the operation to it.
     */
    private final SnapshotCoordinatorState snapshotCoordinatorState;
    private final SnapshotOperations snapshotOperations;

    DeleteSnapshotRecoveryHandler(SnapshotManagerContext context, SnapshotCoordinatorState snapshotCoordinatorState) {
        super(context);
        this.snapshotCoordinatorState = snapshotCoordinatorState;
        this.snapshotOperations = new SnapshotOperations(context);
    }

    @Override
    public void onNext(Entry entry) {
        DeleteSnapshotGlobalState globalState = ByteUtils.fromBytes(entry.value());
        // Keyed by operation id, so a delete already being driven by this coordinator is not
        // recovered a second time.
        if (snapshotCoordinatorState.hasOngoingSnapshotOperation(globalState.operationId())) {
            // This Operation is already running in the coordinator state, no recovery needed for it.
            return;
        }
        switch (globalState.status()) {
            // Terminal statuses need no action.
            case COMPLETED:
            case FAILED:
                break;
            case PREPARED:
                // Delete has no PREPARED stage to resume from, so the entry is only logged and no
                // watch is created.
                LOG.error(
                        "Can not recover Delete Snapshot Operation from {} status, there is no such stage in process. Operation ID {}, Snapshot ID {}",
                        globalState.status(), globalState.operationId(), globalState.targetSnapshotId()
                );
                break;
            case STARTED:
                performRecovery(globalState);
                break;
            default:
                LOG.error("Unexpected Snapshot Status: {}", globalState.status());

        }
    }

    private void performRecovery(DeleteSnapshotGlobalState globalState) {
        LOG.info("Starting Snapshot Deletion recovery for Snapshot Operation, current state: {}", globalState);

        // Issued before the topology check, so the dependency removal is requested whether the
        // operation goes on to be replayed or is failed.
        snapshotOperations.removeFromBaseSnapshotDependencies(globalState.baseSnapshotId(), globalState.targetSnapshotId());

        CompletableFuture<LogicalTopologySnapshot> logicalTopologyFuture = context.logicalTopologyService().logicalTopologyOnLeader();
        // Creating the watch registers the operation with the coordinator state, so later entries
        // for the same operation are skipped in onNext.
        DeleteSnapshotLocalStateWatch localStateWatch = new DeleteSnapshotLocalStateWatch(context, snapshotCoordinatorState, globalState);

        logicalTopologyFuture
                .thenComposeAsync(topology -> {
                    Set<String> topologyNodes = topology.nodes().stream().map(ClusterNodeImpl::name).collect(Collectors.toSet());
                    Set<String> snapshotNodes = globalState.nodeNames();
                    // Example: nodes {n1, n2} against topology {n1} leave {n2}, and the operation
                    // fails with a message listing n2.
                    Set<String> missingNodes = CollectionUtils.difference(snapshotNodes, topologyNodes);
                    if (!missingNodes.isEmpty()) {
                        LOG.info(
                                "Nodes {} are no longer present in the topology, cancelling Snapshot Operation {}",
                                missingNodes,
                                globalState.operationId()
                        );
                        String errorMessage = "Some nodes are missing from the topology: " + missingNodes;
                        // The local node is named as the reporter, since absent nodes cannot
                        // report.
                        return localStateWatch.onSnapshotFailed(context.nodeName(), errorMessage);
                    } else {
                        return replayEvents(globalState, localStateWatch);
                    }
                }, context.threadPool())
                .whenComplete((v, e) -> {
                    if (e == null) {
                        LOG.info("Recovery complete for Snapshot Operation {}.", globalState.operationId());
                    } else {
                        String errorMessage = String.format(
                                "Error when performing recovery for Snapshot Operation %d: %s",
                                globalState.operationId(),
                                e.getMessage()
                        );
                        LOG.error(errorMessage, e);
                        localStateWatch.onSnapshotFailed(context.nodeName(), errorMessage);
                    }
                });
    }

    /**
     * Registers the watch on the operation's local-state prefix, where the nodes write their
     * states, then replays the entries already stored under it.
     */
    private CompletableFuture<Void> replayEvents(
            DeleteSnapshotGlobalState snapshotGlobalState,
            DeleteSnapshotLocalStateWatch localStateWatch
    ) {
        ByteArray prefix = MetaStorageKeys.deleteSnapshotLocalStatePrefix(snapshotGlobalState.operationId());
        // Registering first keeps states written after the replay from being lost; duplicates are
        // absorbed by the expected-node set.
        context.metaStorageManager().registerPrefixWatch(prefix, localStateWatch);
        // Delegates to the inherited two-argument overload; this overload only derives the prefix
        // from the operation id.
        return replayEvents(localStateWatch, prefix);
    }
}
