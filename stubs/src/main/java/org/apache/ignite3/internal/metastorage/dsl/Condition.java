/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage.dsl;

import java.util.function.Function;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.metastorage.Entry;

/** A condition of an {@code invoke}, tested against the current entries. */
@FunctionalInterface
public interface Condition {
    /** Tests the condition; the function gives the current entry of a key. */
    boolean test(Function<ByteArray, Entry> entries);

    /** This condition and the other. */
    default Condition and(Condition other) {
        return entries -> test(entries) && other.test(entries);
    }
}
