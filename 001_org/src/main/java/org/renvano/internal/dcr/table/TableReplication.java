package org.renvano.internal.dcr.table;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ignite3.internal.future.InFlightFutures;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.apache.ignite3.lang.AsyncCursor;
import org.apache.ignite3.sql.ResultSet;
import org.apache.ignite3.sql.SqlException;
import org.apache.ignite3.sql.SqlRow;
import org.apache.ignite3.table.ContinuousQueryOptions;
import org.apache.ignite3.table.ContinuousQueryWatermark;
import org.apache.ignite3.table.DataStreamerItem;
import org.apache.ignite3.table.Tuple;
import org.apache.ignite3.tx.Transaction;
import org.renvano.internal.dcr.event.FstProgressEvent;
import org.renvano.internal.dcr.event.ReplicationEventHandler;
import org.renvano.internal.dcr.event.TableEvent;
import org.renvano.internal.dcr.exception.ReplicationNoSourceTableException;
import org.renvano.internal.dcr.table.schema.ManualSyncPolicy;
import org.renvano.internal.dcr.table.schema.OneTimeSchemaSyncChecker;
import org.renvano.internal.dcr.table.schema.SchemaSyncPolicy;
import org.jetbrains.annotations.Nullable;

/** Implementation of the full state transfer and continuous query data replication. */
public class TableReplication {
    /** Node name. */
    private final String nodeName;

    /** Data provider. */
    private final TableManager tableManager;

    /** In-flight futures. */
    private final InFlightFutures inFlightFutures;

    /** Executor for the FST tasks. */
    private final Executor fstExecutionPool;

    /** Replication subscriber. Non-null if replication is started. */
    private final AtomicReference<ReplicationSubscriber> subscriber = new AtomicReference<>();

    //
    // Replication settings.
    //

    /** Flush point. */
    @Nullable
    private volatile Instant flushPoint;

    /**
     * Receives events from both the count task and every streamed entry.
     */
    private final ReplicationEventHandler<FstProgressEvent> progressHandler;

    /** Replicated entries counter during FST. */
    private final AtomicLong replicatedCount = new AtomicLong(0L);

    /** Total entries in the table replication. */
    private volatile long totalCount = 0L;

    /**
     * Constructor.
     *
     * @param nodeName Node name.
     * @param tableManager Table manager.
     * @param fstExecutionPool Executor for full state transfer.
     * @param flushPoint Initial flush point. If required, must be updated after object creation with the {@link #updateFlushPoint} method.
     * @param progressHandler Progress event handler.
     */
    public TableReplication(
            String nodeName,
            TableManager tableManager,
            Executor fstExecutionPool,
            @Nullable Instant flushPoint,
            ReplicationEventHandler<FstProgressEvent> progressHandler
    ) {
        this.nodeName = nodeName;
        this.tableManager = tableManager;
        this.fstExecutionPool = fstExecutionPool;
        this.flushPoint = flushPoint;
        this.progressHandler = progressHandler;
        inFlightFutures = new InFlightFutures();
    }

    /**
     * Updates the flush point and passes it to the running subscriber, if any.
     *
     * @param flushPoint New flush point.
     */
    public void updateFlushPoint(Instant flushPoint) {
        // Update will be ignored if replication is not started.
        // Flush point will be read during start() method.
        this.flushPoint = flushPoint;

        // Before the continuous query starts there is no subscriber. The new value is then picked
        // up when the subscriber is created from the field after FST.
        ReplicationSubscriber replicationSubscriber = subscriber.get();
        if (replicationSubscriber != null) {
            replicationSubscriber.flushPoint(flushPoint);
        }
    }

    /** Starts the full state transfer followed by the continuous query replication. */
    public void start(ReplicationEventHandler<TableEvent> handler) {
        // Read before either transaction is started, so the watermark given to the continuous
        // query is no later than the moment the scans begin.
        long observableTimestamp = tableManager.observableTimestamp();
        HybridTimestamp hybridObservableTimestamp = HybridTimestamp.hybridTimestamp(observableTimestamp);
        Instant fstStartTime = Instant.ofEpochMilli(hybridObservableTimestamp.getPhysical());

        // Separate transactions let the count and the scan run concurrently and be committed
        // independently.
        var fstTransaction = tableManager.startRemoteTransaction(true);
        var totalEntryTransaction = tableManager.startRemoteTransaction(true);
        // Runs in parallel with FST, so totalCount stays 0 in early progress events until the
        // count finishes.
        CompletableFuture<Void> calculateTotalCount = CompletableFuture.supplyAsync(
                () -> calculateTotalEntries(totalEntryTransaction),
                fstExecutionPool
        );
        var schemaSyncPolicy = new ManualSyncPolicy(nodeName, tableManager);
        CompletableFuture<Void> fstFuture = fst(fstTransaction, schemaSyncPolicy);

        // Registered so that stop() can cancel them.
        inFlightFutures.registerFuture(calculateTotalCount);
        inFlightFutures.registerFuture(fstFuture);

        // The count transaction is committed when the count ends. The next stage waits for both the
        // count and the FST; a failure of either is reported there and skips the CQ stage, which
        // completes exceptionally. The FST transaction is committed only after the FST has ended.
        CompletableFuture<Void> cqFuture = CompletableFuture.allOf(
                        calculateTotalCount.whenComplete((unused, throwable) -> totalEntryTransaction.commit()),
                        fstFuture
                )
                .whenComplete((unused, throwable) -> {
                    if (throwable != null) {
                        handler.handle(TableEvent.failed(throwable));
                    } else {
                        handler.handle(TableEvent.fstFinished());
                    }

                    fstTransaction.commit();
                })
                .thenComposeAsync(unused -> {
                    CompletableFuture<Void> finishFuture = new CompletableFuture<>();
                    ReplicationSubscriber subscriber = new ReplicationSubscriber(tableManager, schemaSyncPolicy, flushPoint, finishFuture);

                    // Only one subscriber can be installed; the query is opened only if this one
                    // won.
                    if (this.subscriber.compareAndSet(null, subscriber)) {
                        tableManager.remoteTable().queryContinuously(
                                subscriber,
                                ContinuousQueryOptions.builder()
                                        .watermark(ContinuousQueryWatermark.ofInstant(fstStartTime))
                                        .build()
                        );
                    }

                    return finishFuture;
                }, fstExecutionPool);

        inFlightFutures.registerFuture(cqFuture);

        // The subscriber is closed on both success and failure.
        cqFuture.whenComplete((unused, throwable) -> {
            if (throwable != null) {
                handler.handle(TableEvent.failed(throwable));
            } else {
                handler.handle(TableEvent.finished());
            }
            closeSubscriber();
        });
    }

    /**
     * Calculate the number of entries.
     *
     * @param totalEntryTransaction The transaction that should be used.
     * @return Always null.
     */
    @Nullable
    private Void calculateTotalEntries(Transaction totalEntryTransaction) {
        // Any SQL failure here, not only a missing table, is reported as
        // ReplicationNoSourceTableException.
        try (
                ResultSet<SqlRow> result = tableManager.client()
                        .sql()
                        .execute(totalEntryTransaction, "select count(*) from " + tableManager.tableName())
        ) {
            if (result.hasRowSet() && result.hasNext()) {
                // Written once; volatile so processPage on other threads sees it.
                totalCount = result.next().longValue(0);
                progressHandler.handle(new FstProgressEvent(tableManager.tableName(), totalCount, replicatedCount.get()));
            }
        } catch (SqlException e) {
            throw new ReplicationNoSourceTableException(e.getMessage(), nodeName, tableManager.tableName());
        }

        // Null only because supplyAsync needs a value.
        return null;
    }

    /** Full state transfer. Loads all data from the remote table and streams into the local. */
    private CompletableFuture<Void> fst(
            Transaction transaction,
            SchemaSyncPolicy<Map.Entry<Tuple, Tuple>> schemaSyncPolicy
    ) {
        return tableManager.remoteTable()
                .queryAsync(transaction, null)
                .thenComposeAsync(cursor -> {
                    // Submit blocks when a subscriber's buffer is full, which throttles reading to
                    // the streamer's pace.
                    SubmissionPublisher<DataStreamerItem<Map.Entry<Tuple, Tuple>>> publisher = new SubmissionPublisher<>();
                    CompletableFuture<Void> future = tableManager.localTable().streamData(publisher, null);

                    return CompletableFutures.nullCompletedFuture()
                            .thenCompose(unused -> processPage(cursor, publisher, new OneTimeSchemaSyncChecker(schemaSyncPolicy)))
                            .whenComplete((unused, t) -> {
                                // Closing the publisher ends the stream so the streamer future can
                                // complete. Closing it exceptionally passes the error to the
                                // streamer.
                                if (t == null) {
                                    publisher.close();
                                } else {
                                    publisher.closeExceptionally(t);
                                }
                            })
                            .thenCompose(unused -> future);
                }, fstExecutionPool);
    }

    /**
     * Load data from the given cursor and submits all data to the given publisher.
     * If there are more data it loads the next page and recursively submits to the same publisher.
     */
    private CompletableFuture<? extends AsyncCursor<Tuple>> processPage(
            AsyncCursor<Map.Entry<Tuple, Tuple>> cursor,
            SubmissionPublisher<DataStreamerItem<Map.Entry<Tuple, Tuple>>> publisher,
            SchemaSyncPolicy<Map.Entry<Tuple, Tuple>> schemaSyncPolicy
    ) {
        Iterable<Map.Entry<Tuple, Tuple>> currentPage = cursor.currentPage();

        for (Map.Entry<Tuple, Tuple> tupleEntry : currentPage) {
            schemaSyncPolicy.isSchemaSync(tupleEntry);
            publisher.submit(DataStreamerItem.of(tupleEntry));
            // One progress event per entry, so a 1000-row page yields 1000 events.
            replicatedCount.incrementAndGet();
            progressHandler.handle(new FstProgressEvent(tableManager.tableName(), totalCount, replicatedCount.get()));
        }

        // Each further page is chained through thenCompose, so the returned future completes only
        // after the last page.
        if (cursor.hasMorePages()) {
            return cursor.fetchNextPage()
                    .thenCompose(nextCursor -> processPage(nextCursor, publisher, schemaSyncPolicy));
        }

        return CompletableFutures.nullCompletedFuture();
    }

    /** Stop replication of this table. */
    public void stop() {
        // Cancelling first stops pending stages from installing a subscriber after it has been
        // closed.
        inFlightFutures.cancelInFlightFutures();
        closeSubscriber();
    }

    private void closeSubscriber() {
        // getAndSet makes sure a subscriber is stopped once, even when stop() and query completion
        // race.
        ReplicationSubscriber sub = subscriber.getAndSet(null);
        if (sub != null) {
            sub.stop();
        }
    }
}
