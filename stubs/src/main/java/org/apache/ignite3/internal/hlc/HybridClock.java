/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.hlc;

/** Hybrid logical clock. */
public interface HybridClock {
    /** A timestamp greater than every one given out before. */
    HybridTimestamp now();

    /** Long form of {@link #now()}. */
    default long nowLong() {
        return now().longValue();
    }
}
