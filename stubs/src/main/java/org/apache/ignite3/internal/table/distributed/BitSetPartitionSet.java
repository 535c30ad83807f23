/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.table.distributed;

import java.util.BitSet;
import java.util.stream.IntStream;

/** A partition set over a bit set. */
public class BitSetPartitionSet implements PartitionSet {
    private final BitSet bits = new BitSet();

    @Override
    public void set(int partitionId) {
        bits.set(partitionId);
    }

    @Override
    public void clear(int partitionId) {
        bits.clear(partitionId);
    }

    @Override
    public IntStream stream() {
        return bits.stream();
    }
}
