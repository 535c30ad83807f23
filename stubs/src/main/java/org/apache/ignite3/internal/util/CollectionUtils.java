/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

/** Collection helpers. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** Elements of {@code a} that are not in {@code b}. */
    public static <T> Set<T> difference(@Nullable Collection<T> a, @Nullable Collection<T> b) {
        Set<T> result = new HashSet<>();
        if (a != null) {
            result.addAll(a);
        }
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }

    /** First element, or null for an empty or null collection. */
    public static <T> @Nullable T first(@Nullable Collection<T> c) {
        if (c == null) {
            return null;
        }
        Iterator<T> it = c.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /** A new set with the elements of the set and the given ones. */
    @SafeVarargs
    public static <T> Set<T> union(@Nullable Collection<T> set, T... ts) {
        Set<T> result = new HashSet<>();
        if (set != null) {
            result.addAll(set);
        }
        for (T t : ts) {
            result.add(t);
        }
        return result;
    }
}
