/*
 * Recovers Create Snapshot operations still in STARTED status from their stored global state. Each
 * entry given to onNext is decoded, and unless the coordinator state already tracks that snapshot,
 * a local-state watch is built for it. The logical topology is then fetched from the leader. If
 * any participating node has left, the operation is failed at once; otherwise the watch is
 * registered on the snapshot's local-state prefix and the local states already stored are replayed
 * into it. Any error in this chain also fails the operation through the same watch.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.Entry;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.apache.ignite3.internal.util.ByteUtils;
import org.apache.ignite3.internal.util.CollectionUtils;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.communication.metastorage.CreateSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;

/**
 * Subscriber that triggers recovery of an existing started operation. Obtains the latest state of the Snapshot Operation and
 * starts its replay in the background.
 */
class CreateSnapshotRecoveryHandler extends RecoverySubscriber {
    private static final IgniteLogger LOG = Loggers.forClass(CreateSnapshotRecoveryHandler.class);

    /**
     * Shared with the watches; constructing a watch registers the operation here, which is what
     * the ongoing check in onNext consults.
     */
    private final SnapshotCoordinatorState snapshotCoordinatorState;

    CreateSnapshotRecoveryHandler(SnapshotManagerContext context, SnapshotCoordinatorState snapshotCoordinatorState) {
        super(context);
        this.snapshotCoordinatorState = snapshotCoordinatorState;
    }

    @Override
    public void onNext(Entry entry) {
        CreateSnapshotGlobalState globalState = ByteUtils.fromBytes(entry.value());
        // Skipping tracked operations keeps a second watch from being created for an operation
        // this coordinator is already driving.
        if (snapshotCoordinatorState.hasOngoingSnapshotOperation(globalState.snapshotId())) {
            // This Operation is already running in the coordinator state, no recovery needed for it.
            return;
        }
        switch (globalState.status()) {
            // Terminal statuses need no action; only STARTED is resumed.
            case COMPLETED:
            case FAILED:
                break;
            case STARTED:
                recoverOngoingSnapshot(globalState);
                break;
            default:
                LOG.error("Unexpected Snapshot Status: {}", globalState.status());
        }
    }

    private void recoverOngoingSnapshot(CreateSnapshotGlobalState globalState) {
        LOG.info("Starting Snapshot recovery for Snapshot {}, current state: {}", globalState.snapshotId(), globalState);
        // Built before the topology check so that both outcomes, failing and replaying, go through
        // the same watch; its constructor also registers the operation with the coordinator state.
        CreateSnapshotLocalStateWatch localStateWatch = new CreateSnapshotLocalStateWatch(context, snapshotCoordinatorState, globalState);

        context.logicalTopologyService().logicalTopologyOnLeader()
                .thenComposeAsync(topology -> {
                    Set<String> topologyNodes = topology.nodes().stream().map(ClusterNodeImpl::name).collect(Collectors.toSet());
                    Set<String> snapshotNodes = globalState.nodeNames();
                    // Example: snapshot nodes {a, b, c} against topology {a, c, d} give missing
                    // nodes {b}, so the operation fails with a message naming b.
                    Set<String> missingNodes = CollectionUtils.difference(snapshotNodes, topologyNodes);
                    if (!missingNodes.isEmpty()) {
                        LOG.info(
                                "Nodes {} are no longer present in the topology, cancelling Snapshot {}",
                                missingNodes,
                                globalState.snapshotId()
                        );
                        String errorMessage = "Some nodes are missing from the topology: " + missingNodes;
                        // The local node is named as the reporter, since the missing nodes cannot
                        // report for themselves.
                        return localStateWatch.onSnapshotFailed(context.nodeName(), errorMessage);
                    } else {
                        return continueSnapshotCreation(globalState, localStateWatch);
                    }
                }, context.threadPool())
                .whenComplete((v, e) -> {
                    if (e == null) {
                        LOG.info("Recovery complete for Snapshot Operation {}.", globalState.snapshotId());
                    } else {
                        String errorMessage = String.format(
                                "Error when performing recovery for Snapshot Operation %d: %s",
                                globalState.snapshotId(),
                                e.getMessage()
                        );
                        LOG.error(errorMessage, e);
                        localStateWatch.onSnapshotFailed(context.nodeName(), errorMessage);
                    }
                });
    }

    private CompletableFuture<Void> continueSnapshotCreation(CreateSnapshotGlobalState globalState, CreateSnapshotLocalStateWatch localStateWatch) {
        ByteArray prefix = MetaStorageKeys.createSnapshotLocalStatePrefix(globalState.snapshotId());
        // Registering before replaying means local states written after the replay reads are still
        // delivered; a state seen twice is ignored because each node name leaves the expected set
        // only once.
        context.metaStorageManager().registerPrefixWatch(prefix, localStateWatch);
        return replayEvents(localStateWatch, prefix);
    }
}
