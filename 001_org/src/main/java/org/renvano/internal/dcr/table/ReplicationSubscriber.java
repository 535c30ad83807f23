/*
 * Copies changes from a source table's continuous query into the local table. Each batch of row
 * events is turned into data streamer items and pushed through a SubmissionPublisher that
 * onSubscribe hands to the local table's streamData. The subscriber stops itself once an event's
 * watermark reaches the optional flush point. finishFuture is completed at that point, when the
 * source completes, or exceptionally on error. stop() can also be called from outside; its stopped
 * flag makes a batch still being processed drop its remaining rows.
 */
package org.renvano.internal.dcr.table;

import java.time.Instant;
import java.util.Map.Entry;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;
import java.util.concurrent.SubmissionPublisher;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.ignite3.internal.continuousquery.ContinuousQueryEventWatermark;
import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.table.ContinuousQueryPhysicalTimeWatermark;
import org.apache.ignite3.table.ContinuousQueryWatermark;
import org.apache.ignite3.table.DataStreamerItem;
import org.apache.ignite3.table.TableRowEvent;
import org.apache.ignite3.table.TableRowEventBatch;
import org.apache.ignite3.table.Tuple;
import org.renvano.internal.dcr.table.schema.SchemaSyncPolicy;
import org.jetbrains.annotations.Nullable;

public class ReplicationSubscriber implements Flow.Subscriber<TableRowEventBatch<Entry<Tuple, Tuple>>> {

    private static final IgniteLogger LOG = Loggers.forClass(ReplicationSubscriber.class);

    private Flow.Subscription subscription;

    /**
     * Volatile because flushPoint(Instant) may set it from another thread while onNext reads it;
     * null means replication has no cut-off.
     */
    private volatile @Nullable Instant flushPoint;

    private final TableManager tableManager;

    private final SchemaSyncPolicy<Entry<Tuple, Tuple>> schemaSyncPolicy;

    /**
     * Supplied by the caller and completed here, normally or exceptionally, to signal that
     * replication of this table has ended.
     */
    private final CompletableFuture<Void> finishFuture;

    private final AtomicBoolean stopped = new AtomicBoolean();

    /**
     * Created in onSubscribe, so onNext, onError, onComplete and stop rely on onSubscribe having
     * run first.
     */
    private SubmissionPublisher<DataStreamerItem<Entry<Tuple, Tuple>>> publisher;

    /**
     * Constructor.
     */
    public ReplicationSubscriber(
            TableManager tableManager,
            SchemaSyncPolicy<Entry<Tuple, Tuple>> schemaSyncPolicy,
            @Nullable Instant flushPoint,
            CompletableFuture<Void> finishFuture
    ) {
        this.tableManager = tableManager;
        this.schemaSyncPolicy = schemaSyncPolicy;
        this.flushPoint = flushPoint;
        this.finishFuture = finishFuture;
    }

    public void flushPoint(Instant flushPoint) {
        this.flushPoint = flushPoint;
    }

    @Override
    public void onSubscribe(Flow.Subscription subscription) {
        this.subscription = subscription;

        publisher = new SubmissionPublisher<>();
        // The local table consumes the publisher as a data stream, so every item submitted later
        // is written to the local table.
        tableManager.localTable().streamData(publisher, null);

        // Requests all events at once. Flow control comes from publisher.submit instead, which
        // blocks the calling thread while the streamer's buffer is full.
        subscription.request(Long.MAX_VALUE);
    }

    @Override
    public void onNext(TableRowEventBatch<Entry<Tuple, Tuple>> sourceEventBatch) {
        try {
            boolean schemaChecked = false;
            for (TableRowEvent<Entry<Tuple, Tuple>> sourceEvent : sourceEventBatch.rows()) {
                if (stopped.get()) {
                    // Replication stop was triggered, no need to process entries anymore.
                    return;
                }
                // isSchemaSync is applied once per batch, to the first event whose entry is
                // non-null.
                if (!schemaChecked) {
                    Entry<Tuple, Tuple> tupleEntry = sourceEvent.entry();
                    if (tupleEntry != null) {
                        schemaSyncPolicy.isSchemaSync(tupleEntry);
                        // For batch check must be done only for one element.
                        schemaChecked = true;
                    }
                }

                // Checked before the row is written, so the first row at or past the flush point
                // and all later rows in the batch are not replicated.
                boolean flushPointPassed = isFlushPointPassed(sourceEvent);
                if (flushPointPassed) {
                    LOG.info("Replication for table " + tableManager.tableName()
                            + " finished because flush point " + flushPoint + " is reached.");

                    // stop() cancels the source and closes the stream before the future completes,
                    // so callers waiting on it see replication already halted.
                    stop();
                    finishFuture.complete(null);
                    return;
                }

                doOnNext(sourceEvent);
            }
        } catch (Exception e) {
            LOG.error("Failed to process CQ entry.", e);

            // Rethrown after logging so the failure also reaches the caller that delivered the
            // batch.
            throw e;
        }
    }

    private boolean isFlushPointPassed(TableRowEvent<Entry<Tuple, Tuple>> sourceEvent) {
        if (flushPoint == null) {
            return false;
        }

        ContinuousQueryWatermark watermark = sourceEvent.watermark();
        // The flush instant is converted to the same hybrid timestamp scale as the watermark
        // timestamps before comparing.
        long flushTimestamp = HybridTimestamp.physicalToLong(flushPoint.toEpochMilli());

        if (watermark instanceof ContinuousQueryEventWatermark) {
            ContinuousQueryEventWatermark eventWatermark = (ContinuousQueryEventWatermark) watermark;

            long[] timestamps = eventWatermark.timestamps();

            // The point counts as passed only when every timestamp is at or after the flush point.
            // With timestamps at 900 ms and 1200 ms against a 1000 ms flush point, 900 is earlier,
            // so the result is false. An empty array counts as passed.
            for (long timestamp : timestamps) {
                if (timestamp < flushTimestamp) {
                    return false;
                }
            }

            return true;
        }

        if (watermark instanceof ContinuousQueryPhysicalTimeWatermark) {
            ContinuousQueryPhysicalTimeWatermark physicalTimeWatermark = (ContinuousQueryPhysicalTimeWatermark) watermark;

            Instant startTime = physicalTimeWatermark.startTime();

            // A physical-time watermark is judged by its start time alone.
            return HybridTimestamp.physicalToLong(startTime.toEpochMilli()) >= flushTimestamp;
        }

        // Any other watermark type is unsupported; the exception propagates out of onNext.
        throw new IllegalStateException("Unknown watermark type: " + watermark);
    }

    private void doOnNext(TableRowEvent<Entry<Tuple, Tuple>> sourceEvent) {
        Entry<Tuple, Tuple> newEntry = sourceEvent.entry();
        Entry<Tuple, Tuple> oldEntry = sourceEvent.oldEntry();

        // Creates and updates both become upserts of the new entry, while removals are built from
        // the old entry. Unknown types are only logged and skipped.
        switch (sourceEvent.type()) {
            case CREATED:
                LOG.debug("Created entry: " + newEntry);
                publisher.submit(DataStreamerItem.of(newEntry));
                break;
            case UPDATED:
                LOG.debug("Updated entry: " + newEntry);
                publisher.submit(DataStreamerItem.of(newEntry));
                break;
            case REMOVED:
                LOG.debug("Removed entry: " + oldEntry);
                publisher.submit(DataStreamerItem.removed(oldEntry));
                break;
            default:
                LOG.error("Unknown event: " + sourceEvent);
        }
    }

    @Override
    public void onError(Throwable throwable) {
        LOG.error("Replication error for table " + tableManager.tableName(), throwable);

        // Fails the finish future and then closes the publisher with the same cause, so the local
        // stream ends with that error.
        finishFuture.completeExceptionally(throwable);
        publisher.closeExceptionally(throwable);
    }

    @Override
    public void onComplete() {
        LOG.info("Replication for table " + tableManager.tableName() + " completed.");

        finishFuture.complete(null);
        publisher.close();
    }

    public void stop() {
        // The flag is set first so a concurrent onNext loop stops at its next row. The source
        // subscription is then cancelled and the publisher closed, which ends the local stream.
        stopped.set(true);

        subscription.cancel();
        publisher.close();
    }

}
