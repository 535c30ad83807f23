/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage;

import java.util.UUID;

/** Id of a row within a partition; row ids are ordered as unsigned 128-bit numbers. */
public final class RowId implements Comparable<RowId> {
    private final int partitionId;

    private final UUID uuid;

    public RowId(int partitionId, UUID uuid) {
        this.partitionId = partitionId;
        this.uuid = uuid;
    }

    /** The greatest row id of the partition. */
    public static RowId highestRowId(int partitionId) {
        return new RowId(partitionId, new UUID(-1L, -1L));
    }

    public int partitionId() {
        return partitionId;
    }

    public UUID uuid() {
        return uuid;
    }

    @Override
    public int compareTo(RowId o) {
        int cmp = Integer.compare(partitionId, o.partitionId);
        if (cmp == 0) {
            cmp = Long.compareUnsigned(uuid.getMostSignificantBits(), o.uuid.getMostSignificantBits());
        }
        return cmp != 0 ? cmp : Long.compareUnsigned(uuid.getLeastSignificantBits(), o.uuid.getLeastSignificantBits());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RowId && ((RowId) o).partitionId == partitionId && ((RowId) o).uuid.equals(uuid);
    }

    @Override
    public int hashCode() {
        return 31 * partitionId + uuid.hashCode();
    }

    @Override
    public String toString() {
        return "RowId [partitionId=" + partitionId + ", uuid=" + uuid + "]";
    }
}
