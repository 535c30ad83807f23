/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage;

import java.util.concurrent.CompletableFuture;

/** Listener of the changes under a watched key prefix; events come in revision order. */
public interface WatchListener {
    /** Handles the changes of one revision; the next revision is delivered once the future completes. */
    CompletableFuture<Void> onUpdate(WatchEvent event);

    /** Called when an update could not be handled. */
    void onError(Throwable e);
}
