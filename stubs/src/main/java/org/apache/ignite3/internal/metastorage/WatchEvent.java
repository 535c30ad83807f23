/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage;

import java.util.List;
import org.apache.ignite3.internal.hlc.HybridTimestamp;

/** The changes of one revision that a watch is subscribed to. */
public class WatchEvent {
    private final List<EntryEvent> entryEvents;

    private final long revision;

    private final HybridTimestamp timestamp;

    public WatchEvent(List<EntryEvent> entryEvents, long revision, HybridTimestamp timestamp) {
        this.entryEvents = List.copyOf(entryEvents);
        this.revision = revision;
        this.timestamp = timestamp;
    }

    public List<EntryEvent> entryEvents() {
        return entryEvents;
    }

    /** The only change of the event. */
    public EntryEvent entryEvent() {
        assert entryEvents.size() == 1 : entryEvents.size();

        return entryEvents.get(0);
    }

    public long revision() {
        return revision;
    }

    public HybridTimestamp timestamp() {
        return timestamp;
    }
}
