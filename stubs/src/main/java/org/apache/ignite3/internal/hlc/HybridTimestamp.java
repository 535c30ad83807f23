/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.hlc;

import java.io.Serializable;

/** Hybrid timestamp: physical milliseconds in the high 48 bits, a logical counter in the low 16 bits. */
public final class HybridTimestamp implements Comparable<HybridTimestamp>, Serializable {
    private static final long serialVersionUID = 1L;

    /** Bits of the logical part. */
    public static final int LOGICAL_TIME_BITS_SIZE = 16;

    /** The smallest timestamp. */
    public static final HybridTimestamp MIN_VALUE = new HybridTimestamp(1L);

    /** The largest timestamp. */
    public static final HybridTimestamp MAX_VALUE = new HybridTimestamp(Long.MAX_VALUE);

    private final long time;

    private HybridTimestamp(long time) {
        this.time = time;
    }

    /** Timestamp of its long form. */
    public static HybridTimestamp hybridTimestamp(long time) {
        return new HybridTimestamp(time);
    }

    /** Long form of a physical time with a zero logical part. */
    public static long physicalToLong(long physical) {
        return physical << LOGICAL_TIME_BITS_SIZE;
    }

    public long getPhysical() {
        return time >>> LOGICAL_TIME_BITS_SIZE;
    }

    public int getLogical() {
        return (int) (time & 0xFFFF);
    }

    public long longValue() {
        return time;
    }

    @Override
    public int compareTo(HybridTimestamp other) {
        return Long.compare(time, other.time);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HybridTimestamp && ((HybridTimestamp) o).time == time;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(time);
    }

    @Override
    public String toString() {
        return "HybridTimestamp [physical=" + getPhysical() + ", logical=" + getLogical() + "]";
    }
}
