/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage;

import org.jetbrains.annotations.Nullable;

/** A meta storage entry: a key, its value (null when absent or removed) and the revision that wrote it. */
public class Entry {
    private final byte[] key;

    private final byte @Nullable [] value;

    private final long revision;

    private final boolean tombstone;

    public Entry(byte[] key, byte @Nullable [] value, long revision, boolean tombstone) {
        this.key = key;
        this.value = value;
        this.revision = revision;
        this.tombstone = tombstone;
    }

    public byte[] key() {
        return key;
    }

    public byte @Nullable [] value() {
        return value;
    }

    public long revision() {
        return revision;
    }

    /** True for an entry removed at its revision. */
    public boolean tombstone() {
        return tombstone;
    }
}
