/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage;

import org.jetbrains.annotations.Nullable;

/** A change of one entry: its old and new state. */
public class EntryEvent {
    private final @Nullable Entry oldEntry;

    private final Entry newEntry;

    public EntryEvent(@Nullable Entry oldEntry, Entry newEntry) {
        this.oldEntry = oldEntry;
        this.newEntry = newEntry;
    }

    public @Nullable Entry oldEntry() {
        return oldEntry;
    }

    public Entry newEntry() {
        return newEntry;
    }
}
