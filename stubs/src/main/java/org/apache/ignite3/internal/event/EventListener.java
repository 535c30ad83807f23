/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.event;

import java.util.concurrent.CompletableFuture;

/** Listener of events; a future of true removes it from the producer, false keeps it. */
@FunctionalInterface
public interface EventListener<P extends EventParameters> {
    CompletableFuture<Boolean> notify(P parameters);
}
