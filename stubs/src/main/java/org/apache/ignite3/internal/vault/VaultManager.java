/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.vault;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.ignite3.internal.lang.ByteArray;
import org.jetbrains.annotations.Nullable;

/** The node's local key-value store, kept in memory for the life of the process. */
public class VaultManager {
    /**
     * Memory only; Ignite's VaultManager goes through a VaultService, which may persist entries on
     * disk.
     */
    private final Map<ByteArray, byte[]> entries = new ConcurrentHashMap<>();

    /** The entry of the key, or null. */
    public @Nullable VaultEntry get(ByteArray key) {
        byte[] value = entries.get(key);
        return value == null ? null : new VaultEntry(value.clone());
    }

    /** Writes the value of the key. */
    public void put(ByteArray key, byte[] value) {
        entries.put(key, value.clone());
    }

    /** Removes the key. */
    public void remove(ByteArray key) {
        entries.remove(key);
    }
}
