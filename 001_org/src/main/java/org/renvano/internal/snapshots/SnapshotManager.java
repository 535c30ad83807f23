/*
 * Node component that acts on snapshot requests and tracks the state of snapshot operations. The
 * constructor bundles the node's services into one shared context, builds one watch per operation
 * type and arranges for this node to take the coordinator role whenever it is elected meta storage
 * leader. On start, incoming create, restore and delete messages are routed to the coordinator
 * role under the context's busy lock, and the three watches are registered on their global state
 * prefixes in meta storage. Before stopping, the watches are asked to cancel ongoing operations,
 * and stopping closes the shared context.
 */
package org.renvano.internal.snapshots;

import static java.util.concurrent.CompletableFuture.failedFuture;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;
import static org.apache.ignite3.internal.util.IgniteUtils.inBusyLockAsync;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.createSnapshotGlobalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.deleteSnapshotGlobalStatePrefix;
import static org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys.restoreSnapshotGlobalStatePrefix;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologyService;
import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.apache.ignite3.internal.metastorage.impl.MetaStorageEvent;
import org.apache.ignite3.internal.metastorage.impl.MetaStorageManagerImpl;
import org.apache.ignite3.internal.network.ClusterService;
import org.apache.ignite3.internal.replicator.ReplicaManager;
import org.apache.ignite3.internal.schema.configuration.StorageUpdateConfiguration;
import org.apache.ignite3.internal.table.distributed.TableManager;
import org.apache.ignite3.internal.table.distributed.schema.SchemaSyncService;
import org.apache.ignite3.internal.util.Lazy;
import org.renvano.internal.snapshots.communication.messages.CreateSnapshotMessage;
import org.renvano.internal.snapshots.communication.messages.DeleteSnapshotMessage;
import org.renvano.internal.snapshots.communication.messages.RestoreSnapshotMessage;
import org.renvano.internal.snapshots.communication.messages.SnapshotMessageGroup;
import org.renvano.internal.snapshots.coordinator.SnapshotCoordinatorRole;
import org.jetbrains.annotations.TestOnly;

/**
 * Snapshot manager. It is responsible for creating, restoring, and deleting snapshots.
 */
public class SnapshotManager implements IgniteComponent {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotManager.class);

    /**
     * One context instance is shared by the watches, the coordinator role and the message handler,
     * so closing it in stopAsync affects all of them.
     */
    private final SnapshotManagerContext context;

    /**
     * Reacts to changes under the global state prefix for snapshot creation; restore and delete
     * each have their own watch below.
     */
    private final CreateSnapshotGlobalStateWatch createSnapshotGlobalStateWatch;

    private final RestoreSnapshotGlobalStateWatch restoreSnapshotGlobalStateWatch;

    private final DeleteSnapshotGlobalStateWatch deleteSnapshotGlobalStateWatch;

    /**
     * Flipped once by stopAsync so that a repeated stop does nothing.
     */
    private final AtomicBoolean stopGuard = new AtomicBoolean();

    /**
     * Built on first use, which is either the first leader election on this node or the first
     * snapshot request it handles.
     */
    private final Lazy<SnapshotCoordinatorRole> snapshotCoordinatorRole;

    /**
     * Constructor.
     *
     * @param clusterService Cluster service.
     * @param metaStorageManager Meta storage manager.
     * @param catalogManager Catalog manager.
     * @param tableManager Table manager.
     * @param logicalTopologyService Logical topology service.
     * @param schemaSyncService Schema sync service.
     * @param replicaManager Replica manager.
     * @param clock Hybrid clock.
     * @param snapshotsFileSystem Snapshots file system.
     * @param storageUpdateConfiguration Storage update configuration.
     */
    public SnapshotManager(
            ClusterService clusterService,
            MetaStorageManagerImpl metaStorageManager,
            CatalogManager catalogManager,
            TableManager tableManager,
            LogicalTopologyService logicalTopologyService,
            SchemaSyncService schemaSyncService,
            ReplicaManager replicaManager,
            HybridClock clock,
            SnapshotsFileSystem snapshotsFileSystem,
            StorageUpdateConfiguration storageUpdateConfiguration
    ) {
        this.context = new SnapshotManagerContext(
                clusterService,
                metaStorageManager,
                catalogManager,
                replicaManager,
                tableManager,
                logicalTopologyService,
                schemaSyncService,
                clock,
                snapshotsFileSystem,
                storageUpdateConfiguration
        );

        this.createSnapshotGlobalStateWatch = new CreateSnapshotGlobalStateWatch(context);

        this.restoreSnapshotGlobalStateWatch = new RestoreSnapshotGlobalStateWatch(context);

        this.deleteSnapshotGlobalStateWatch = new DeleteSnapshotGlobalStateWatch(context);

        // The supplier captures the context, so the role is constructed only after the context is
        // fully set up.
        this.snapshotCoordinatorRole = new Lazy<>(() -> new SnapshotCoordinatorRole(context));

        // When this node is elected meta storage leader it takes the coordinator role for that
        // term. Answering false keeps the listener subscribed for the next terms.
        metaStorageManager.listen(
                MetaStorageEvent.ON_LEADER_ELECTED,
                parameters -> snapshotCoordinatorRole.get()
                        .onBecomeCoordinator(parameters.term())
                        .thenApply(ignored -> false)
        );
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        // Each callback receives the term supplied by the handler and forwards it to the
        // coordinator role together with the message fields.
        context.messagingService().addMessageHandler(
                SnapshotMessageGroup.class,
                new SnapshotMessageHandler(context, new SnapshotMessageCallback() {
                    @Override
                    public CompletableFuture<Long> onCreateSnapshotMessageReceived(
                            long term,
                            CreateSnapshotMessage message
                    ) {
                        return startSnapshotCreation(term, message);
                    }

                    @Override
                    public CompletableFuture<Long> onRestoreSnapshotMessageReceived(
                            long term,
                            RestoreSnapshotMessage message
                    ) {
                        return prepareSnapshotRestoration(term, message);
                    }

                    @Override
                    public CompletableFuture<Long> onDeleteSnapshotMessageReceived(
                            long term,
                            DeleteSnapshotMessage message
                    ) {
                        return prepareSnapshotDeletion(term, message);
                    }
                })
        );

        // Watches are registered only after the message handler, and all three follow the same
        // pattern with their own prefix.
        context.metaStorageManager().registerPrefixWatch(
                createSnapshotGlobalStatePrefix(),
                createSnapshotGlobalStateWatch
        );

        context.metaStorageManager().registerPrefixWatch(
                restoreSnapshotGlobalStatePrefix(),
                restoreSnapshotGlobalStateWatch
        );

        context.metaStorageManager().registerPrefixWatch(
                deleteSnapshotGlobalStatePrefix(),
                deleteSnapshotGlobalStateWatch
        );

        // Start completes immediately; registering handlers and watches does not wait for any
        // remote work.
        return nullCompletedFuture();
    }

    @Override
    public void beforeNodeStop() {
        // All three watches cancel in parallel, and the combined future fails if any one of them
        // fails.
        CompletableFuture<Void> cancelFuture = CompletableFuture.allOf(
                createSnapshotGlobalStateWatch.cancelAllOngoingSnapshotsOperationsDueToLocalFailure(),
                restoreSnapshotGlobalStateWatch.cancelAllOngoingSnapshotsOperationsDueToLocalFailure(),
                deleteSnapshotGlobalStateWatch.cancelAllOngoingSnapshotsOperationsDueToLocalFailure()
        );

        try {
            // Waits at most 5 seconds; on timeout the cancellations keep running and node stop
            // simply proceeds.
            cancelFuture.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Failures are only logged, so a failed cancellation never blocks node shutdown.
            LOG.error("Exception while waiting for snapshot cancellation", e);
        } catch (InterruptedException e) {
            LOG.error("Interrupted while waiting for snapshot cancellation");
            // Restores the interrupt flag that get cleared, so code further up the stop sequence
            // still sees the interrupt.
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            LOG.error("Timeout while waiting for snapshot cancellation");
        }
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        // Only the first caller gets past this check; later calls return an already completed
        // future without closing the context again.
        if (!stopGuard.compareAndSet(false, true)) {
            return nullCompletedFuture();
        }

        try {
            context.close();
        } catch (Exception e) {
            // Close failures are reported through the returned future rather than thrown to the
            // caller.
            return failedFuture(e);
        }

        return nullCompletedFuture();
    }

    /**
     * Returns a prefix to be added to table names to obtain names of temporary tables to be used to perform a snapshot/restore operation
     * with the given ID.
     *
     * @param operationId Operation ID.
     * @return Prefix for the temporary table names.
     */
    public static String tmpTableNamePrefix(long operationId) {
        // For operation ID 42 this yields "42_", so a table named orders gets the temporary name
        // 42_orders.
        return operationId + "_";
    }

    private CompletableFuture<Long> startSnapshotCreation(long term, CreateSnapshotMessage message) {
        // The busy lock rejects the request instead of running it when it cannot be entered, so no
        // new operation starts while the component is shutting down.
        return inBusyLockAsync(context.busyLock(), () -> {
            LOG.info(
                    "CREATE SNAPSHOT message received: snapshotType={}, tableNames={}",
                    message.snapshotType(), message.tableNames()
            );

            // The coordinator role receives the term the message arrived under, together with the
            // requested type, timestamp and table set.
            return snapshotCoordinatorRole.get().startSnapshotCreation(
                    term,
                    message.snapshotType(),
                    message.timestamp(),
                    message.tableNames()
            );

        });
    }

    private CompletableFuture<Long> prepareSnapshotRestoration(
            long term,
            RestoreSnapshotMessage message
    ) {
        return inBusyLockAsync(context.busyLock(), () -> {
            LOG.info(
                    "RESTORE SNAPSHOT message received: target snapshot ID={}, tableNames={}",
                    message.targetSnapshotId(), message.tableNames()
            );

            // An empty table set is forwarded unchanged; the coordinator reads it as a request to
            // restore all tables.
            return snapshotCoordinatorRole.get().prepareSnapshotRestoration(
                    term,
                    message.timestamp(),
                    message.targetSnapshotId(),
                    message.tableNames()
            );
        });
    }

    private CompletableFuture<Long> prepareSnapshotDeletion(long term, DeleteSnapshotMessage message) {
        return inBusyLockAsync(context.busyLock(), () -> {
            LOG.info("DELETE SNAPSHOT message received: target snapshot ID={}", message.targetSnapshotId());

            // Deletion passes only the term, timestamp and target snapshot ID, with no table
            // names.
            return snapshotCoordinatorRole.get().prepareSnapshotDeletion(
                    term,
                    message.timestamp(),
                    message.targetSnapshotId()
            );
        });
    }

    @TestOnly
    SnapshotManagerContext context() {
        return context;
    }
}
