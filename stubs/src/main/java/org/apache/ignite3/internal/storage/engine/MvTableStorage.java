/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.storage.engine;

import java.util.ArrayList;
import java.util.List;
import org.apache.ignite3.internal.storage.MvPartitionStorage;
import org.jetbrains.annotations.Nullable;

/** The partition storages of a table. */
public class MvTableStorage {
    private final List<MvPartitionStorage> partitions = new ArrayList<>();

    public MvTableStorage(int partitions) {
        for (int i = 0; i < partitions; i++) {
            this.partitions.add(new MvPartitionStorage());
        }
    }

    /** The storage of the partition, or null for a partition the table does not have. */
    public @Nullable MvPartitionStorage getMvPartition(int partitionId) {
        // Out-of-range ids give null in this stub, unlike Ignite, which throws
        // IllegalArgumentException.
        return partitionId >= 0 && partitionId < partitions.size() ? partitions.get(partitionId) : null;
    }
}
