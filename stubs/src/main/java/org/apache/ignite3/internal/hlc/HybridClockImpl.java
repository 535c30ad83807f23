/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.hlc;

import java.util.concurrent.atomic.AtomicLong;

/** Clock over the system time that never goes backwards. */
public class HybridClockImpl implements HybridClock {
    private final AtomicLong latest = new AtomicLong();

    @Override
    public HybridTimestamp now() {
        long physical = HybridTimestamp.physicalToLong(System.currentTimeMillis());
        return HybridTimestamp.hybridTimestamp(latest.updateAndGet(prev -> Math.max(prev + 1, physical)));
    }
}
