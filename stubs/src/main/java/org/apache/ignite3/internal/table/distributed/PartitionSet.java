/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.table.distributed;

import java.util.stream.IntStream;

/** A set of partition ids. */
public interface PartitionSet {
    void set(int partitionId);

    void clear(int partitionId);

    /** The ids in ascending order. */
    IntStream stream();
}
