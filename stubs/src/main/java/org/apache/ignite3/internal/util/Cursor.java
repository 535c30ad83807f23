/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util;

import java.util.Iterator;

/** Closeable iterator over data. */
public interface Cursor<T> extends Iterator<T>, Iterable<T>, AutoCloseable {
    @Override
    void close();

    @Override
    default Iterator<T> iterator() {
        return this;
    }

    /** Wraps an iterator. */
    static <T> Cursor<T> fromIterable(Iterable<T> iterable) {
        Iterator<T> it = iterable.iterator();
        return new Cursor<>() {
            @Override
            public void close() {
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return it.next();
            }
        };
    }
}
