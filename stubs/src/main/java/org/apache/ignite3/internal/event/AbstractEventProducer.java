/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps listeners per event type and notifies them. */
public abstract class AbstractEventProducer<T extends Event, P extends EventParameters> {
    private final Map<T, List<EventListener<? extends P>>> listeners = new ConcurrentHashMap<>();

    /** Subscribes the listener to the event. */
    public void listen(T evt, EventListener<? extends P> listener) {
        listeners.computeIfAbsent(evt, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Notifies every listener of the event; completes when all have; a listener that answers true is removed. */
    @SuppressWarnings("unchecked")
    protected CompletableFuture<Void> fireEvent(T evt, P params) {
        List<EventListener<? extends P>> list = listeners.get(evt);
        if (list == null || list.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (EventListener<? extends P> listener : list) {
            CompletableFuture<Boolean> future;
            try {
                future = ((EventListener<P>) listener).notify(params);
            } catch (Throwable e) {
                future = CompletableFuture.failedFuture(e);
            }
            futures.add(future.thenAccept(remove -> {
                if (Boolean.TRUE.equals(remove)) {
                    list.remove(listener);
                }
            }));
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
    }
}
