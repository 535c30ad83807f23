/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.table.distributed.schema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.apache.ignite3.internal.hlc.HybridTimestamp;

/** Tells when the catalog is complete up to a timestamp: once the clock has passed it, no version before it can appear. */
public class SchemaSyncService {
    /** Completes once the catalog holds every version active at the timestamp. */
    public CompletableFuture<Void> waitForMetadataCompleteness(HybridTimestamp timestamp) {
        // Waits on local wall-clock time; Ignite waits for metastorage safe time instead.
        long waitMillis = timestamp.getPhysical() - System.currentTimeMillis() + 1;

        return waitMillis <= 0
                ? CompletableFuture.completedFuture(null)
                : CompletableFuture.runAsync(() -> { }, CompletableFuture.delayedExecutor(waitMillis, TimeUnit.MILLISECONDS));
    }
}
