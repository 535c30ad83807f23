/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

import org.apache.ignite3.configuration.annotation.ConfigurationRoot;
import org.apache.ignite3.configuration.annotation.ConfigurationType;

/** Names a configuration root by its schema class. */
public class RootKey<T extends ConfigurationTree<VIEW, ?>, VIEW> {
    private final Class<?> schemaClass;

    private final String rootName;

    private final ConfigurationType type;

    public RootKey(Class<?> schemaClass) {
        ConfigurationRoot root = schemaClass.getAnnotation(ConfigurationRoot.class);
        if (root == null) {
            throw new IllegalArgumentException(schemaClass + " is not annotated with @ConfigurationRoot");
        }
        this.schemaClass = schemaClass;
        this.rootName = root.rootName();
        this.type = root.type();
    }

    /** Name of the root. */
    public String key() {
        return rootName;
    }

    public ConfigurationType type() {
        return type;
    }

    public Class<?> schemaClass() {
        return schemaClass;
    }

    @Override
    public String toString() {
        return "RootKey [" + rootName + "]";
    }
}
