/*
 * Implemented on the coordinator side. SnapshotMessageHandler calls exactly one of these methods
 * per request, and only after finding that this node leads the meta storage group.
 */
package org.renvano.internal.snapshots;

import java.util.concurrent.CompletableFuture;

import org.renvano.internal.snapshots.communication.messages.CreateSnapshotMessage;
import org.renvano.internal.snapshots.communication.messages.DeleteSnapshotMessage;
import org.renvano.internal.snapshots.communication.messages.RestoreSnapshotMessage;

/**
 * Receives the requests that reach the snapshot coordinator, with the coordinator's term; each answers the operation ID.
 */
interface SnapshotMessageCallback {
    /**
     * A failed future becomes an ErrorResponseMessage to the requester; term is the leader's term,
     * read just before the call.
     */
    CompletableFuture<Long> onCreateSnapshotMessageReceived(long term, CreateSnapshotMessage message);

    CompletableFuture<Long> onRestoreSnapshotMessageReceived(long term, RestoreSnapshotMessage message);

    CompletableFuture<Long> onDeleteSnapshotMessageReceived(long term, DeleteSnapshotMessage message);
}
