/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.eventlog.api;

import java.util.Map;
import org.jetbrains.annotations.Nullable;

/** An event of a user's action: its type, the user and the fields that tell what happened. */
public final class Event {
    private final String type;

    @Nullable
    private final String user;

    private final Map<String, Object> fields;

    private final long timestamp = System.currentTimeMillis();

    public Event(String type, @Nullable String user, Map<String, Object> fields) {
        this.type = type;
        this.user = user;
        this.fields = Map.copyOf(fields);
    }

    public String type() {
        return type;
    }

    @Override
    public String toString() {
        return "Event [type=" + type + ", timestamp=" + timestamp + ", user=" + user + ", fields=" + fields + ']';
    }
}
