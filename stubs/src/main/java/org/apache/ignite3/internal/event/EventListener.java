/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.event;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Listener of events; a future of true removes it from the producer, false keeps it. */
@FunctionalInterface
public interface EventListener<P extends EventParameters> {
    CompletableFuture<Boolean> notify(P parameters);

    /** A listener that passes the parameters to the consumer and stays subscribed. */
    static <P extends EventParameters> EventListener<P> fromConsumer(Consumer<P> consumer) {
        return parameters -> {
            consumer.accept(parameters);
            return CompletableFuture.completedFuture(false);
        };
    }
}
