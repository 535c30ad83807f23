/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.vault;

/** A value kept in the vault. */
public final class VaultEntry {
    private final byte[] value;

    public VaultEntry(byte[] value) {
        this.value = value;
    }

    public byte[] value() {
        return value;
    }
}
