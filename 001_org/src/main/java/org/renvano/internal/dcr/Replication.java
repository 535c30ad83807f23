/*
 * Runs one named replication on this node. start connects a client to the source cluster
 * asynchronously, then builds one table replication per requested table; all of them share a fixed
 * thread pool sized to the table count and use the same flush point. Table events are merged for a
 * single handler: one finished event once every table has finished, and a failed event for each
 * table failure. A read-write lock guards the table map, executor, client and stopped flag: flush
 * takes the read lock, while setup and both stop methods take the write lock, so a stop cannot
 * interleave with setup. Progress events collect in a separate concurrent map that
 * replicationNodeInfo turns into a percentage.
 */
package org.renvano.internal.dcr;

import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.thread.NamedThreadFactory;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.internal.util.IgniteUtils;
import org.apache.ignite3.table.IgniteTables;
import org.renvano.internal.dcr.event.FstProgressEvent;
import org.renvano.internal.dcr.event.ReplicationEvent;
import org.renvano.internal.dcr.event.ReplicationEventHandler;
import org.renvano.internal.dcr.exception.ReplicationException;
import org.renvano.internal.dcr.exception.ReplicationStartupException;
import org.renvano.internal.dcr.message.ReplicationNodeInfo;
import org.renvano.internal.dcr.table.TableManager;
import org.renvano.internal.dcr.table.TableReplication;
import org.jetbrains.annotations.Nullable;

/**
 * The class is responsible for replication process.
 */
public class Replication {
    private static final IgniteLogger LOG = Loggers.forClass(Replication.class);

    private final String name;

    private final String nodeName;

    private final IgniteTables tables;

    private final ReplicationStartOptions options;

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /** Active table replications grouped by table name. */
    @Nullable
    private Map<String, TableReplication> tableReplications;

    /** Hold replication node statistics. */
    @Nullable
    private Map<String, FstProgressEvent> progress;

    /** Client to send table operations to another cluster. Set by {@link #start}, should write lock to read/write. */
    @Nullable
    private volatile IgniteClient client;

    /** Executor for initial scan. Created by {@link #start}, should write lock to read/write. */
    @Nullable
    private volatile ExecutorService fstExecutor;

    /** Set by the first {@link #start}, so that a later call does nothing even while the first is still connecting. */
    private final AtomicBoolean started = new AtomicBoolean();

    /** Set by {@link #stop} and {@link #stopAll}; read and written under the write lock. */
    private boolean stopped;

    public Replication(String nodeName, String name, IgniteTables tables, ReplicationStartOptions options) {
        this.name = name;
        this.nodeName = nodeName;
        this.tables = tables;
        this.options = options;
    }

    /**
     * Method to initialize and run a replication.
     *
     * @param handler Event handler to handle replication events
     * @return A future which holds an exception if replication startup failed.
     */
    public CompletableFuture<Void> start(ReplicationEventHandler<ReplicationEvent> handler, List<String> tablesToStart) {
        // Only the first call connects and sets up. A second call does nothing, even while the
        // first one is still connecting.
        if (!started.compareAndSet(false, true)) {
            return CompletableFutures.nullCompletedFuture();
        }
        // Errors thrown while building the client are reported through the handler and the
        // returned future completes normally; a failed connection instead completes the returned
        // future exceptionally and doStartReplication never runs. Either way started stays set, so
        // later calls on this object do nothing.
        try {
            return IgniteClient.builder()
                    .addresses(options.sourceClusterAddress())
                    .authenticator(AuthConfig.createAuthenticator(options.authConfig()))
                    .ssl(SslConfig.createSslConfiguration(options.sslConfig()))
                    .buildAsync()
                    .thenAccept(client -> doStartReplication(client, handler, tablesToStart));
        } catch (Exception e) {
            LOG.warn("Failed to start replication {}.", e, name);
            handler.handle(ReplicationEvent.failed(
                    new ReplicationStartupException(e.getMessage(), nodeName, name, e)
            ));
            return CompletableFutures.nullCompletedFuture();
        }
    }

    private void doStartReplication(
            IgniteClient client,
            ReplicationEventHandler<ReplicationEvent> handler,
            List<String> tablesToStart
    ) {
        // Holding the write lock for the whole setup keeps flush and stop from seeing a half-built
        // table map.
        lock.writeLock().lock();
        try {
            // The client is stored before the stopped check so that closeClient, which reads this
            // field, can close it when a stop ran while the connection was being made.
            this.client = client;
            // Stopped while connecting: the new client is closed and nothing is set up.
            if (stopped) {
                closeClient();
                return;
            }
            // Pool size equals the table count so each table's initial scan can have its own
            // thread; an empty list makes newFixedThreadPool throw IllegalArgumentException, which
            // the catch below reports as a startup failure.
            ExecutorService fstExecutor = Executors.newFixedThreadPool(
                    tablesToStart.size(), NamedThreadFactory.create(nodeName, "DCR-" + name, LOG)
            );
            this.fstExecutor = fstExecutor;
            Map<String, TableReplication> replications = new HashMap<>();
            for (String tableName : tablesToStart) {
                // The map is created once, on the first table, and is concurrent so table progress
                // can be recorded without taking the lock.
                if (progress == null) {
                    progress = new ConcurrentHashMap<>();
                }
                TableManager tableManager = new TableManager(nodeName, tableName, client, tables);
                // Each table writes only its own key, so the map holds the latest progress event
                // per table.
                ReplicationEventHandler<FstProgressEvent> progressHandler = (event) -> progress.put(tableName, event);
                TableReplication tableReplication = new TableReplication(
                        nodeName, tableManager, fstExecutor, options.flushPoint(), progressHandler
                );
                replications.put(tableName, tableReplication);
            }
            // The map is read-only once published, so flush and stop can iterate it without
            // copying.
            tableReplications = Collections.unmodifiableMap(replications);
            // Counts down once per FINISHED table event; with three tables the replication-level
            // finished event is sent only on the third, when the count reaches 0.
            AtomicInteger counter = new AtomicInteger(tableReplications.size());
            for (var tableReplication : tableReplications.values()) {
                tableReplication.start((event) -> {
                    switch (event.state()) {
                        case FINISHED:
                            if (counter.decrementAndGet() == 0) {
                                handler.handle(ReplicationEvent.finished());
                            }
                            break;
                        case FST_FINISHED:
                            // Not reported to the replication handler.
                            break;
                        case FAILED:
                            handler.handle(ReplicationEvent.failed(event.error()));
                            break;
                        default :
                            handler.handle(ReplicationEvent.failed(
                                    new IllegalStateException("Unrecognized replication table event type.")
                            ));
                            break;
                    }
                });
            }
        } catch (Exception e) {
            // Something went wrong during starting sequence. Cleanup state.
            stop(tablesToStart);
            // The stop call above has already re-entered the write lock, which the reentrant lock
            // allows, stopping the listed tables, shutting the executor and closing the client. A
            // ReplicationException is then passed on as is; anything else is wrapped as a startup
            // exception.
            LOG.warn("Failed to start replication {}.", e, name);
            handler.handle(ReplicationEvent.failed(
                    e instanceof ReplicationException
                            ? (ReplicationException) e
                            : new ReplicationStartupException(e.getMessage(), nodeName, name, e)
            ));
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Method to advance a sync point.
     *
     * @param flushPoint Sync point.
     */
    public void flush(Instant flushPoint) {
        // The read lock lets flushes run together while keeping them out of setup and stop; before
        // setup completes the map is null and the call does nothing.
        lock.readLock().lock();
        try {
            if (tableReplications != null) {
                for (var tableReplication : tableReplications.values()) {
                    tableReplication.updateFlushPoint(flushPoint);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Method to stop and remove all replications.
     */
    public void stopAll() {
        // Marking stopped first makes a start that is still connecting close its new client and
        // skip setup.
        lock.writeLock().lock();
        try {
            stopped = true;
            try {
                if (tableReplications != null) {
                    tableReplications.values().forEach(TableReplication::stop);
                }
            } finally {
                // Reached even if a table's stop throws, so the executor is still shut down,
                // waiting up to 10 seconds, and the client closed.
                ExecutorService fstExecutor = this.fstExecutor;
                if (fstExecutor != null) {
                    IgniteUtils.shutdownAndAwaitTermination(fstExecutor, 10, TimeUnit.SECONDS);
                }
                this.fstExecutor = null;
                closeClient();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Method to stop replication of the given tables, then shut down the executor and close the client.
     */
    public void stop(List<String> tablesToStop) {
        // Same cleanup as stopAll, but only the named tables are stopped, and names missing from
        // the map are skipped; the executor and client are released regardless of which tables
        // were named.
        lock.writeLock().lock();
        try {
            stopped = true;
            try {
                if (tableReplications != null) {
                    tablesToStop.forEach(table -> {
                        TableReplication tableReplication = tableReplications.get(table);
                        if (tableReplication != null) {
                            tableReplication.stop();
                        }
                    });
                }
            } finally {
                ExecutorService fstExecutor = this.fstExecutor;
                if (fstExecutor != null) {
                    IgniteUtils.shutdownAndAwaitTermination(fstExecutor, 10, TimeUnit.SECONDS);
                }
                this.fstExecutor = null;
                closeClient();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Reports the current initial-scan progress as a whole percentage.
     */
    public ReplicationNodeInfo replicationNodeInfo() {
        return new ReplicationNodeInfo(progress());
    }

    private void closeClient() {
        IgniteClient client = this.client;
        if (client == null) {
            return;
        }
        // The field is cleared only after a successful close; a failure is rethrown unchecked and
        // leaves the field set.
        try {
            client.close();
            this.client = null;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sums replicated and total entries over all tables in long arithmetic before dividing; tables
     * at 30 of 100 and 20 of 100 give 50 * 100 / 200 = 25, and 1 of 3 truncates to 33. Returns 0
     * before setup, with no tables, or when no entries are counted, which also avoids dividing by
     * zero.
     */
    private int progress() {
        if (progress == null || tableReplications == null || tableReplications.isEmpty()) {
            return 0;
        }
        long totalCount = 0, replicatedCount = 0;
        for (FstProgressEvent fstProgressEvent : progress.values()) {
            replicatedCount += fstProgressEvent.replicatedEntries();
            totalCount += fstProgressEvent.totalEntriesCount();
        }
        if (totalCount == 0) {
            return 0;
        }
        return (int) (replicatedCount * 100 / totalCount);
    }
}
