/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

/** A named list of configuration trees. */
public interface NamedConfigurationTree<T extends ConfigurationProperty<VIEW>, VIEW, CHANGE>
        extends ConfigurationTree<NamedListView<VIEW>, NamedListChange<VIEW, CHANGE>> {
    /** The element of that name, or null. */
    T get(String name);
}
