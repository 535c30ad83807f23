/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration.notifications;

import java.util.concurrent.CompletableFuture;

/** Listener of a configuration value: called at start and on each change of it. */
@FunctionalInterface
public interface ConfigurationListener<VIEW> {
    CompletableFuture<?> onUpdate(ConfigurationNotificationEvent<VIEW> ctx);
}
