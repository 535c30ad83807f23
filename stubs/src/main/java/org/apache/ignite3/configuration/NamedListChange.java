/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

import java.util.function.Consumer;

/** Changes of a named list. */
public interface NamedListChange<VIEW, CHANGE> extends NamedListView<VIEW> {
    /** Adds an element; refused when the name is taken. */
    NamedListChange<VIEW, CHANGE> create(String key, Consumer<CHANGE> valConsumer);

    /** Adds or changes an element. */
    NamedListChange<VIEW, CHANGE> createOrUpdate(String key, Consumer<CHANGE> valConsumer);

    /** Changes an element; refused when there is none of that name. */
    NamedListChange<VIEW, CHANGE> update(String key, Consumer<CHANGE> valConsumer);

    /** Removes an element if present. */
    NamedListChange<VIEW, CHANGE> delete(String key);
}
