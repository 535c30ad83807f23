/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.raft.service;

import java.util.concurrent.CompletableFuture;
import org.apache.ignite3.internal.raft.Peer;
import org.jetbrains.annotations.Nullable;

/** Client of a replication group: who leads it and for which term. */
public interface RaftGroupService {
    /** The leader known to this client, null before one is known. */
    @Nullable Peer leader();

    /** Term of the known leader. */
    long term();

    /** Asks the group for its current leader. */
    CompletableFuture<Void> refreshLeader();
}
