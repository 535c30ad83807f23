/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.metastorage.dsl;

import java.util.Arrays;
import org.apache.ignite3.internal.lang.ByteArray;

/** Builds conditions on entries; a value condition on an absent key is false. */
public final class Conditions {
    private Conditions() {
    }

    /** The key has a value. */
    public static Condition exists(ByteArray key) {
        return entries -> entries.apply(key).value() != null;
    }

    /** The key has no value. */
    public static Condition notExists(ByteArray key) {
        return entries -> entries.apply(key).value() == null;
    }

    /** Both conditions. */
    public static Condition and(Condition first, Condition second) {
        return first.and(second);
    }

    /** Conditions on the value of the key. */
    public static ValueCondition value(ByteArray key) {
        return new ValueCondition(key);
    }

    /** Compares the value of a key with given bytes, as unsigned bytes. */
    public static final class ValueCondition {
        private final ByteArray key;

        private ValueCondition(ByteArray key) {
            this.key = key;
        }

        public Condition eq(byte[] bytes) {
            return compare(bytes, c -> c == 0);
        }

        public Condition le(byte[] bytes) {
            return compare(bytes, c -> c <= 0);
        }

        private Condition compare(byte[] bytes, java.util.function.IntPredicate test) {
            return entries -> {
                byte[] value = entries.apply(key).value();

                return value != null && test.test(Arrays.compareUnsigned(value, bytes));
            };
        }
    }
}
