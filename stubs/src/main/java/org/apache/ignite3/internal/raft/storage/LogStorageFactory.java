/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.raft.storage;

import java.util.concurrent.CompletableFuture;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.apache.ignite3.internal.util.CompletableFutures;

/** Makes the raft log storages of the node; this one-node stand-in has no raft logs to open or close. */
public class LogStorageFactory implements IgniteComponent {
    private static final IgniteLogger LOG = Loggers.forClass(LogStorageFactory.class);

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        // Start and stop only log and complete at once, so no log storage is opened, closed or
        // flushed.
        LOG.info("Log storages started");
        return CompletableFutures.nullCompletedFuture();
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        LOG.info("Log storages stopped");
        return CompletableFutures.nullCompletedFuture();
    }
}
