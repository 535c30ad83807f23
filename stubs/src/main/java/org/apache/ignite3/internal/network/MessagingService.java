/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.network;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.network.annotations.MessageGroup;
import org.apache.ignite3.internal.network.serialization.MessageDeserializer;
import org.apache.ignite3.internal.network.serialization.MessageSerializationRegistry;
import org.apache.ignite3.internal.network.serialization.MessageSerializer;
import org.apache.ignite3.internal.network.serialization.StreamMessageReader;
import org.apache.ignite3.internal.network.serialization.StreamMessageWriter;
import org.apache.ignite3.lang.ErrorGroups;
import org.apache.ignite3.network.ClusterNode;

/**
 * Sends messages between nodes. In this one-node cluster a message can only go to this node: it is written with its
 * serializer, read back through the registry and handed to the handler of its group.
 */
public class MessagingService {
    private final ClusterNode localMember;

    private final MessageSerializationRegistry registry;

    private final Map<Short, NetworkMessageHandler> handlers = new ConcurrentHashMap<>();

    private final Map<Long, CompletableFuture<NetworkMessage>> pending = new ConcurrentHashMap<>();

    private final AtomicLong correlationIds = new AtomicLong();

    public MessagingService(ClusterNode localMember, MessageSerializationRegistry registry) {
        this.localMember = localMember;
        this.registry = registry;
    }

    /** Handles the messages of the group named by the class's {@link MessageGroup}. */
    public void addMessageHandler(Class<?> messageGroup, NetworkMessageHandler handler) {
        handlers.put(messageGroup.getAnnotation(MessageGroup.class).groupType(), handler);
    }

    /** Sends the message and completes with the answer, or fails after the timeout in milliseconds. */
    public CompletableFuture<NetworkMessage> invoke(String recipientConsistentId, NetworkMessage message, long timeout) {
        if (!localMember.name().equals(recipientConsistentId)) {
            return CompletableFuture.failedFuture(new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "Recipient consistent ID is not resolved: " + recipientConsistentId));
        }
        long correlationId = correlationIds.incrementAndGet();
        CompletableFuture<NetworkMessage> answer = new CompletableFuture<>();
        pending.put(correlationId, answer);
        try {
            NetworkMessage received = transfer(message);
            NetworkMessageHandler handler = handlers.get(received.groupType());
            if (handler == null) {
                throw new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                        "No handler for message group " + received.groupType());
            }
            handler.onReceived(received, localMember, correlationId);
        } catch (RuntimeException e) {
            answer.completeExceptionally(e);
        }
        return answer.orTimeout(timeout, TimeUnit.MILLISECONDS).whenComplete((v, e) -> pending.remove(correlationId));
    }

    /** Answers the {@code invoke} with the correlation id. */
    public CompletableFuture<Void> respond(String recipientConsistentId, NetworkMessage message, long correlationId) {
        CompletableFuture<NetworkMessage> answer = pending.get(correlationId);
        if (!localMember.name().equals(recipientConsistentId) || answer == null) {
            return CompletableFuture.failedFuture(new IgniteInternalException(ErrorGroups.Common.INTERNAL_ERR,
                    "No request to answer: " + correlationId));
        }
        try {
            answer.complete(transfer(message));
        } catch (RuntimeException e) {
            answer.completeExceptionally(e);
        }
        return CompletableFuture.completedFuture(null);
    }

    /** Writes the message to bytes with its serializer and reads it back through the registry. */
    @SuppressWarnings("unchecked")
    private NetworkMessage transfer(NetworkMessage message) {
        StreamMessageWriter writer = new StreamMessageWriter();
        ((MessageSerializer<NetworkMessage>) message.serializer()).writeMessage(message, writer);

        StreamMessageReader reader = new StreamMessageReader(writer.toByteArray());
        MessageDeserializer<NetworkMessage> deserializer = registry.createDeserializer(reader.groupType(), reader.messageType());
        deserializer.readMessage(reader);

        return deserializer.getMessage();
    }
}
