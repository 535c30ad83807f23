/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Busy lock: many threads may be busy at once, {@link #block()} waits for them and keeps new ones out. */
public class IgniteSpinBusyLock {
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private volatile boolean blocked;

    /** Enters the busy state; false once the lock is blocked. */
    public boolean enterBusy() {
        if (blocked || !lock.readLock().tryLock()) {
            return false;
        }
        if (blocked) {
            lock.readLock().unlock();
            return false;
        }
        return true;
    }

    /** Leaves the busy state. */
    public void leaveBusy() {
        lock.readLock().unlock();
    }

    /** Waits for busy threads to leave and blocks new ones. */
    public void block() {
        blocked = true;
        lock.writeLock().lock();
    }
}
