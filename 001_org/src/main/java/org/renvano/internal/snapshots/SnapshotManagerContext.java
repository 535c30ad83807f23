/*
 * Shared state of the snapshot code on one node. It keeps the node services given to the
 * constructor and builds one SnapshotMetaSerializer over the same snapshots file system. It also
 * owns a busy lock and a fixed pool of daemon threads. Snapshot work takes its services and
 * executor from here and runs under busyLock. close must come last: it blocks that lock and then
 * stops the pool, so no new work can start afterwards.
 */
package org.renvano.internal.snapshots;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologyService;
import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.metastorage.impl.MetaStorageManagerImpl;
import org.apache.ignite3.internal.network.ClusterService;
import org.apache.ignite3.internal.network.MessagingService;
import org.apache.ignite3.internal.network.TopologyService;
import org.apache.ignite3.internal.replicator.ReplicaManager;
import org.apache.ignite3.internal.schema.configuration.StorageUpdateConfiguration;
import org.apache.ignite3.internal.table.distributed.TableManager;
import org.apache.ignite3.internal.table.distributed.schema.SchemaSyncService;
import org.apache.ignite3.internal.util.IgniteSpinBusyLock;
import org.apache.ignite3.internal.util.IgniteUtils;

/**
 * The node services that snapshot operations use, with their own thread pool and the busy lock that keeps them out
 * once the node stops.
 */
public class SnapshotManagerContext {
    /**
     * Source of the messaging and topology services; they are read from it on each call, not
     * cached.
     */
    private final ClusterService clusterService;

    private final MetaStorageManagerImpl metaStorageManager;

    private final CatalogManager catalogManager;

    private final ReplicaManager replicaManager;

    private final TableManager tableManager;

    private final LogicalTopologyService logicalTopologyService;

    private final SchemaSyncService schemaSyncService;

    private final SnapshotsFileSystem snapshotsFileSystem;

    private final StorageUpdateConfiguration storageUpdateConfiguration;

    /**
     * Built in the constructor over snapshotsFileSystem, so meta files are read and written in the
     * same directories that the rest of the snapshot code uses.
     */
    private final SnapshotMetaSerializer snapshotMetaSerializer;

    /**
     * Created with the context and shared by everything that uses it; once close blocks it,
     * nothing here unblocks it.
     */
    private final IgniteSpinBusyLock busyLock = new IgniteSpinBusyLock();

    /**
     * Owned by this context: created in the constructor and shut down only by close.
     */
    private final ExecutorService threadPool;

    /**
     * Constructor.
     *
     * @param clusterService Cluster service.
     * @param metaStorageManager Meta storage manager.
     * @param catalogManager Catalog manager.
     * @param replicaManager Replica manager.
     * @param tableManager Table manager.
     * @param logicalTopologyService Logical topology service.
     * @param schemaSyncService Schema sync service.
     * @param clock Hybrid clock; this version's operations take their timestamps from their requests.
     * @param snapshotsFileSystem Snapshots file system.
     * @param storageUpdateConfiguration Storage update configuration.
     */
    public SnapshotManagerContext(
            ClusterService clusterService,
            MetaStorageManagerImpl metaStorageManager,
            CatalogManager catalogManager,
            ReplicaManager replicaManager,
            TableManager tableManager,
            LogicalTopologyService logicalTopologyService,
            SchemaSyncService schemaSyncService,
            HybridClock clock,
            SnapshotsFileSystem snapshotsFileSystem,
            StorageUpdateConfiguration storageUpdateConfiguration
    ) {
        this.clusterService = clusterService;
        this.metaStorageManager = metaStorageManager;
        this.catalogManager = catalogManager;
        this.replicaManager = replicaManager;
        this.tableManager = tableManager;
        this.logicalTopologyService = logicalTopologyService;
        this.schemaSyncService = schemaSyncService;
        this.snapshotsFileSystem = snapshotsFileSystem;
        this.storageUpdateConfiguration = storageUpdateConfiguration;
        this.snapshotMetaSerializer = new SnapshotMetaSerializer(snapshotsFileSystem);

        // One counter serves every thread the factory creates, so names run snapshot-1, snapshot-2
        // and on without repeats, even when threads are created concurrently.
        AtomicInteger threadCount = new AtomicInteger();
        // At least four threads, otherwise one per available processor: 2 processors give 4
        // threads, 16 give 16.
        this.threadPool = Executors.newFixedThreadPool(Math.max(4, Runtime.getRuntime().availableProcessors()), r -> {
            Thread thread = new Thread(r, "snapshot-" + threadCount.incrementAndGet());
            // Daemon threads do not keep the JVM alive if close is never called.
            thread.setDaemon(true);
            return thread;
        });
    }

    public MessagingService messagingService() {
        return clusterService.messagingService();
    }

    public TopologyService topologyService() {
        return clusterService.topologyService();
    }

    /** Name of this node. */
    public String nodeName() {
        // Looked up on each call from the local member of the topology service.
        return clusterService.topologyService().localMember().name();
    }

    public MetaStorageManagerImpl metaStorageManager() {
        return metaStorageManager;
    }

    public CatalogManager catalogManager() {
        return catalogManager;
    }

    public ReplicaManager replicaManager() {
        return replicaManager;
    }

    public TableManager tableManager() {
        return tableManager;
    }

    public LogicalTopologyService logicalTopologyService() {
        return logicalTopologyService;
    }

    public SchemaSyncService schemaSyncService() {
        return schemaSyncService;
    }

    public SnapshotsFileSystem snapshotsFileSystem() {
        return snapshotsFileSystem;
    }

    public StorageUpdateConfiguration storageUpdateConfiguration() {
        return storageUpdateConfiguration;
    }

    public SnapshotMetaSerializer snapshotMetaSerializer() {
        return snapshotMetaSerializer;
    }

    /** Lock that snapshot work holds while it runs; blocked once the node stops. */
    public IgniteSpinBusyLock busyLock() {
        return busyLock;
    }

    /** Pool that runs snapshot work. */
    public ExecutorService threadPool() {
        return threadPool;
    }

    /** Blocks the busy lock, waiting for the work that holds it, and stops the thread pool. */
    public void close() throws Exception {
        // Blocking first keeps new work out and waits for work already inside, so the pool is not
        // shut down under running tasks that hold the lock.
        busyLock.block();

        // After shutdown, waits up to 10 seconds for tasks still in the pool.
        IgniteUtils.shutdownAndAwaitTermination(threadPool, 10, TimeUnit.SECONDS);
    }
}
