/*
 * Resumes restore operations found in Meta Storage when the Snapshot Coordinator recovers. onNext
 * decodes each restore global state entry and skips operations the coordinator already tracks.
 * Otherwise it acts by status: prepared operations are started, started ones get a watch on their
 * local state keys plus a replay of the keys already stored, and finished ones are left alone.
 * performRecovery first fails the operation if any of its nodes has left the logical topology. It
 * also reports a failure through the same local state watch when the chosen action fails.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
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
import org.renvano.internal.snapshots.SnapshotUtils;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.meta.SnapshotMeta;

/**
 * Snapshot Coordinator recovery logic.
 */
class RestoreSnapshotRecoveryHandler extends RecoverySubscriber {
    private static final IgniteLogger LOG = Loggers.forClass(RestoreSnapshotRecoveryHandler.class);

    private final SnapshotCoordinatorState snapshotCoordinatorState;

    RestoreSnapshotRecoveryHandler(SnapshotManagerContext context, SnapshotCoordinatorState snapshotCoordinatorState) {
        super(context);
        this.snapshotCoordinatorState = snapshotCoordinatorState;
    }

    @Override
    public void onNext(Entry entry) {
        RestoreSnapshotGlobalState globalState = ByteUtils.fromBytes(entry.value());

        // An operation the coordinator already tracks is skipped, so it is not resumed a second
        // time.
        if (snapshotCoordinatorState.hasOngoingSnapshotOperation(globalState.operationId())) {
            return;
        }

        switch (globalState.status()) {
            case COMPLETED:
            case FAILED:
                // No-op, the ongoing snapshot operation will be completed or already has been completed.
                break;

            case PREPARED:
                // The snapshot is in the prepared state, so we need to start it.
                performRecovery(globalState, localStateWatch -> {
                    SnapshotRestorationProcess snapshotRestorationProcess =
                            new SnapshotRestorationProcess(context, snapshotCoordinatorState);

                    return snapshotRestorationProcess.startSnapshotRestoration(localStateWatch, globalState);
                });
                break;

            case STARTED:
                // The snapshot is in the process of restoration, that means that we just need to wait for the restoration to complete.
                performRecovery(globalState, localStateWatch -> replayEvents(globalState, localStateWatch));
                break;

            default:
                LOG.error("Unexpected Snapshot Status: {}", globalState.status());
                break;
        }
    }

    /**
     * The topology request is issued before the snapshot meta is read and the watch is built; the
     * topology check and the action run once the topology arrives. The method returns at once, so
     * onNext never waits for recovery, and the outcome is only logged or turned into a failure.
     */
    private void performRecovery(
            RestoreSnapshotGlobalState globalState,
            Function<RestoreSnapshotLocalStateWatch, CompletableFuture<Void>> action
    ) {
        LOG.info("Starting Snapshot recovery for Snapshot Operation {}, current state: {}", globalState.operationId(), globalState);

        CompletableFuture<LogicalTopologySnapshot> logicalTopologyFuture =
                context.logicalTopologyService().logicalTopologyOnLeader();

        SnapshotMeta snapshotMeta = context.snapshotMetaSerializer().readSnapshotMeta(globalState.targetSnapshotId());

        RestoreSnapshotLocalStateWatch localStateWatch = new RestoreSnapshotLocalStateWatch(
                context,
                snapshotCoordinatorState,
                globalState,
                snapshotMeta
        );

        // Using only SELECTED tables for the restore operation
        SnapshotUtils.filterTables(snapshotMeta, globalState.tableNames());

        logicalTopologyFuture.thenComposeAsync(topology -> {
            Set<String> topologyNodes = topology.nodes().stream()
                    .map(ClusterNodeImpl::name)
                    .collect(Collectors.toSet());

            Set<String> snapshotNodes = globalState.nodeNames();

            // Checking if all nodes of the snapshot are still present in the topology.
            Set<String> missingNodes = CollectionUtils.difference(snapshotNodes, topologyNodes);

            // For example, snapshot nodes {a, b, c} against topology {a, b} leave {c}, so the
            // operation is failed instead of running the action.
            if (!missingNodes.isEmpty()) {
                LOG.info("Nodes {} are no longer present in the topology, cancelling Snapshot Operation {}",
                        missingNodes, globalState.operationId());

                String errorMessage = "Some nodes are missing from the topology: " + missingNodes;

                // The failure is reported under this node's own name, not under the name of a
                // missing node.
                return localStateWatch.onSnapshotFailed(context.nodeName(), errorMessage);
            }

            return action.apply(localStateWatch);
        }, context.threadPool()).whenComplete((v, e) -> {
            if (e == null) {
                LOG.info("Recovery complete for Snapshot Operation {}.", globalState.operationId());
            } else {
                String errorMessage = String.format(
                        "Error when performing recovery for Snapshot Operation %d: %s", globalState.operationId(), e.getMessage()
                );

                LOG.error(errorMessage, e);

                localStateWatch.onSnapshotFailed(context.nodeName(), errorMessage);
            }
        });
    }

    /**
     * The watch is registered on the operation's local state prefix before stored entries are
     * replayed, so live updates and entries already present reach the same listener.
     */
    private CompletableFuture<Void> replayEvents(RestoreSnapshotGlobalState globalState, RestoreSnapshotLocalStateWatch localStateWatch) {
        ByteArray prefix = MetaStorageKeys.restoreSnapshotLocalStatePrefix(globalState.operationId());

        context.metaStorageManager().registerPrefixWatch(prefix, localStateWatch);

        return replayEvents(localStateWatch, prefix);
    }
}
