/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.manager;

import java.util.concurrent.CompletableFuture;

/** A component of the node, started and stopped by the node. */
public interface IgniteComponent {
    /** Starts the component. */
    CompletableFuture<Void> startAsync(ComponentContext componentContext);

    /** Called on every component before any is stopped. */
    default void beforeNodeStop() {
    }

    /** Stops the component. */
    CompletableFuture<Void> stopAsync(ComponentContext componentContext);
}
