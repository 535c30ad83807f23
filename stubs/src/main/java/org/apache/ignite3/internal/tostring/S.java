/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.tostring;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

/** Builds toString() output from an object's fields. */
public final class S {
    private S() {
    }

    /** Renders all instance fields of the object's class. */
    @SuppressWarnings("unchecked")
    public static String toString(Object obj) {
        return toString((Class<Object>) obj.getClass(), obj);
    }

    /** Renders the instance fields declared by {@code cls}. */
    public static <T> String toString(Class<T> cls, T obj) {
        StringJoiner joiner = new StringJoiner(", ", cls.getSimpleName() + " [", "]");
        // Prints every non-static field, marked or not; Ignite's S leaves some fields out unless
        // they carry IgniteToStringInclude.
        for (Field field : cls.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                joiner.add(field.getName() + "=" + field.get(obj));
            } catch (ReflectiveOperationException | RuntimeException e) {
                joiner.add(field.getName() + "=?");
            }
        }
        return joiner.toString();
    }

    /** Renders the fields declared by {@code cls}, followed by the parent's output. */
    public static <T> String toString(Class<T> cls, T obj, String parent) {
        String own = toString(cls, obj);
        return own.substring(0, own.length() - 1) + ", super=" + parent + "]";
    }
}
