/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

import java.util.List;
import java.util.stream.Stream;

/** Elements of a named list, in their order. */
public interface NamedListView<VIEW> {
    /** Names of the elements. */
    List<String> namedListKeys();

    /** The element of that name, or null. */
    VIEW get(String key);

    /** The element at the index. */
    VIEW get(int index);

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }

    /** The elements. */
    default Stream<VIEW> stream() {
        return namedListKeys().stream().map(this::get);
    }
}
