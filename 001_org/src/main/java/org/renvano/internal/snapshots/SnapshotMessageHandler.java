/*
 * Server side of the snapshot request exchange. Each incoming message waits for the meta storage
 * service and checks whether this node leads that service's raft group. It is then dispatched by
 * type to the callback, and the reply is sent back to the sender under the request's correlation
 * ID. Leading the meta storage group is what makes a node the coordinator, and the term passed on
 * ties each operation to that leadership. Failures of the chain itself are only logged.
 */
package org.renvano.internal.snapshots;

import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.impl.MetaStorageServiceImpl;
import org.apache.ignite3.internal.network.NetworkMessage;
import org.apache.ignite3.internal.network.NetworkMessageHandler;
import org.apache.ignite3.internal.raft.Peer;
import org.apache.ignite3.internal.raft.service.RaftGroupService;
import org.apache.ignite3.internal.util.ExceptionUtils;
import org.apache.ignite3.network.ClusterNode;
import org.renvano.internal.snapshots.communication.messages.CreateSnapshotMessage;
import org.renvano.internal.snapshots.communication.messages.DeleteSnapshotMessage;
import org.renvano.internal.snapshots.communication.messages.RestoreSnapshotMessage;
import org.renvano.internal.snapshots.communication.messages.SnapshotMessagesFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Handles the snapshot requests that reach this node. A node that is not the meta storage leader answers
 * NotCoordinatorMessage; the leader passes the request to the callback with its current term and answers
 * SuccessResponseMessage with the operation ID, or ErrorResponseMessage with the failure.
 */
class SnapshotMessageHandler implements NetworkMessageHandler {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotMessageHandler.class);

    private final SnapshotManagerContext context;

    private final SnapshotMessageCallback callback;

    private final SnapshotMessagesFactory messagesFactory = new SnapshotMessagesFactory();

    SnapshotMessageHandler(SnapshotManagerContext context, SnapshotMessageCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onReceived(NetworkMessage message, ClusterNode sender, @Nullable Long correlationId) {
        // The reply is addressed by this ID, so the handler expects only requests that were sent
        // awaiting an answer.
        assert correlationId != null : message;

        // The chain waits for the meta storage service, so a request that arrives before the
        // service is ready is answered once it is ready rather than refused.
        context.metaStorageManager().metaStorageService()
                .thenApply(MetaStorageServiceImpl::raftGroupService)
                .thenCompose(raftService -> answer(raftService, message))
                .thenAccept(response -> context.messagingService().respond(sender.name(), response, correlationId))
                .whenComplete((v, e) -> {
                    if (e != null) {
                        LOG.error("Unable to answer snapshot request {}", e, message);
                    }
                });
    }

    private CompletableFuture<NetworkMessage> answer(RaftGroupService raftService, NetworkMessage message) {
        // leader() may be null while the group has no known leader; that case is answered with
        // NotCoordinator, like any other non-leader.
        Peer leader = raftService.leader();

        // Leadership is decided by comparing the leader's consistent ID with this node's name.
        if (leader == null || !leader.consistentId().equals(context.nodeName())) {
            return CompletableFuture.completedFuture(messagesFactory.notCoordinatorMessage().build());
        }

        // The term is read after the leadership check. handle turns both outcomes of the
        // callback's future into a reply, so callback failures still reach the requester.
        return handle(raftService.term(), message).handle((operationId, e) -> {
            if (e == null) {
                return messagesFactory.successResponseMessage().operationId(operationId).build();
            }

            // Wrappers such as CompletionException are removed, so the description and the type
            // test see the real cause.
            Throwable cause = ExceptionUtils.unwrapCause(e);

            // A cause with no message is described by its class name; for example, a bare
            // NullPointerException gives "java.lang.NullPointerException".
            return messagesFactory.errorResponseMessage()
                    .errorDescription(cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage())
                    .isIllegalArgument(cause instanceof SnapshotIllegalArgumentException)
                    .build();
        });
    }

    private CompletableFuture<Long> handle(long term, NetworkMessage message) {
        if (message instanceof CreateSnapshotMessage) {
            return callback.onCreateSnapshotMessageReceived(term, (CreateSnapshotMessage) message);
        } else if (message instanceof RestoreSnapshotMessage) {
            return callback.onRestoreSnapshotMessageReceived(term, (RestoreSnapshotMessage) message);
        } else if (message instanceof DeleteSnapshotMessage) {
            return callback.onDeleteSnapshotMessageReceived(term, (DeleteSnapshotMessage) message);
        }

        // An unknown message type fails the future instead of throwing, so it is answered with an
        // ErrorResponseMessage.
        return CompletableFuture.failedFuture(new SnapshotException("Unexpected snapshot message: " + message));
    }
}
