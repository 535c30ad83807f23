/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network;

import org.apache.ignite3.network.ClusterNode;
import org.jetbrains.annotations.Nullable;

/** Handles the messages of one group that reach this node. */
@FunctionalInterface
public interface NetworkMessageHandler {
    /**
     * Handles a message.
     *
     * @param message The message.
     * @param sender The node that sent it.
     * @param correlationId Id to answer an {@code invoke} with, through {@link MessagingService#respond}; null for a
     *     message that expects no answer.
     */
    void onReceived(NetworkMessage message, ClusterNode sender, @Nullable Long correlationId);
}
