/*
 * Carries the settings for one recovery run: tables and their data sources, optional row
 * upgraders, the target timestamp, batch size, thread pool, progress handler, and the
 * last-in-chain flag. Instances can only be made through the nested builder. The builder fills
 * defaults for the maps and handler and checks required fields in build(). The maps are stored as
 * given, not copied, so later changes by the caller show through.
 */
package org.renvano.internal.recovery;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.ignite3.internal.hlc.HybridTimestamp;
import org.apache.ignite3.internal.schema.BinaryRowUpgrader;
import org.renvano.internal.recovery.progress.RecoveryProgressHandler;

/** Recovery request. */
public class RecoveryRequest {

    private final UUID id;

    /**
     * Keyed by table id. Each key becomes one table recovery in RecoveryManager.
     */
    private final Map<Integer, TableDataProvider> tablesProvider;

    /**
     * Keyed by table id. Defaults to an empty map and is not null-checked at build time.
     */
    private final Map<Integer, BinaryRowUpgrader> rowUpgraders;

    /**
     * Not checked by build(), so it may be null if the builder never set it.
     */
    private final HybridTimestamp timestamp;

    private final int recoveryBatchSize;

    private final ExecutorService threadPool;

    private final RecoveryProgressHandler handler;

    /**
     * Controls whether recovery of a partition ends with a flush and a listener callback.
     */
    private final boolean lastInChain;

    private RecoveryRequest(
            UUID id,
            Map<Integer, TableDataProvider> tablesProvider,
            Map<Integer, BinaryRowUpgrader> rowUpgraders,
            HybridTimestamp timestamp,
            int recoveryBatchSize,
            ExecutorService threadPool,
            RecoveryProgressHandler handler,
            boolean lastInChain
    ) {
        this.id = id;
        this.tablesProvider = tablesProvider;
        this.rowUpgraders = rowUpgraders;
        this.timestamp = timestamp;
        this.recoveryBatchSize = recoveryBatchSize;
        this.threadPool = threadPool;
        this.handler = handler;
        this.lastInChain = lastInChain;
    }

    public UUID id() {
        return id;
    }

    public Map<Integer, TableDataProvider> tablesProvider() {
        return tablesProvider;
    }

    public Map<Integer, BinaryRowUpgrader> upgraders() {
        return rowUpgraders;
    }

    public HybridTimestamp timestampToRecovery() {
        return timestamp;
    }

    public int recoveryBatchSize() {
        return recoveryBatchSize;
    }

    public ExecutorService threadPool() {
        return threadPool;
    }

    public RecoveryProgressHandler handler() {
        return handler;
    }

    public boolean lastInChain() {
        return lastInChain;
    }

    public static RecoveryRequestBuilder builder() {
        return new RecoveryRequestBuilder();
    }

    /** Builder for {@link RecoveryRequest}. */
    public static class RecoveryRequestBuilder {

        private UUID id;

        /**
         * With the empty default, the request names no tables, and processing it finishes
         * immediately.
         */
        private Map<Integer, TableDataProvider> tablesProvider = Collections.emptyMap();

        private Map<Integer, BinaryRowUpgrader> rowUpgraders = Collections.emptyMap();

        private HybridTimestamp timestamp;

        /**
         * Boxed so that an unset value is null and is caught by build(). The int setter autoboxes
         * it.
         */
        private Integer recoveryBatchSize;

        private ExecutorService threadPool;

        /**
         * Defaults to a handler that does nothing, so callers may omit it.
         */
        private RecoveryProgressHandler handler = RecoveryProgressHandler.NOOP;

        /**
         * Boxed for the same reason as the batch size: an unset flag stays null and fails build().
         */
        private Boolean lastInChain;

        public RecoveryRequestBuilder id(UUID id) {
            this.id = id;
            return this;
        }

        public RecoveryRequestBuilder tablesProvider(Map<Integer, TableDataProvider> tablesProvider) {
            this.tablesProvider = tablesProvider;
            return this;
        }

        public RecoveryRequestBuilder rowUpgraders(Map<Integer, BinaryRowUpgrader> rowUpgraders) {
            this.rowUpgraders = rowUpgraders;
            return this;
        }

        public RecoveryRequestBuilder timestampToRecovery(HybridTimestamp timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public RecoveryRequestBuilder recoveryBatchSize(int recoveryBatchSize) {
            this.recoveryBatchSize = recoveryBatchSize;
            return this;
        }

        public RecoveryRequestBuilder threadPool(ExecutorService threadPool) {
            this.threadPool = threadPool;
            return this;
        }

        public RecoveryRequestBuilder handler(RecoveryProgressHandler handler) {
            this.handler = handler;
            return this;
        }

        public RecoveryRequestBuilder lastInChain(boolean lastInChain) {
            this.lastInChain = lastInChain;
            return this;
        }

        /**
         * Requires the id, tables map, batch size, thread pool, handler and flag. Explicitly
         * setting the tables map or handler to null overrides the default and fails here. The
         * upgraders map and timestamp are not checked.
         */
        public RecoveryRequest build() {
            Objects.requireNonNull(id);
            Objects.requireNonNull(tablesProvider);
            Objects.requireNonNull(recoveryBatchSize);
            Objects.requireNonNull(threadPool);
            Objects.requireNonNull(handler);
            Objects.requireNonNull(lastInChain);

            // Unboxing the batch size and flag cannot hit null here, because both were checked
            // above.
            return new RecoveryRequest(id, tablesProvider, rowUpgraders, timestamp, recoveryBatchSize, threadPool, handler, lastInChain);
        }
    }
}
