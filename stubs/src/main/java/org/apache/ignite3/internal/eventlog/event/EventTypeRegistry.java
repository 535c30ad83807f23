/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.eventlog.event;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Names of the event types the event log accepts. */
public final class EventTypeRegistry {
    private static final Set<String> TYPES = ConcurrentHashMap.newKeySet();

    private EventTypeRegistry() {
    }

    /** Registers a type; a name may be registered once. */
    public static void register(String type) {
        if (!TYPES.add(type)) {
            throw new IllegalArgumentException("Event type is already registered: " + type);
        }
    }

    public static boolean contains(String type) {
        return TYPES.contains(type);
    }
}
