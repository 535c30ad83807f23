/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

import java.util.Collection;
import java.util.Set;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.configuration.validation.Validator;

/** Contributes roots, validators and polymorphic types to the configuration; found with ServiceLoader. */
public interface ConfigurationModule {
    /** Which configuration the module's roots belong to. */
    ConfigurationType type();

    default Collection<RootKey<?, ?>> rootKeys() {
        return Set.of();
    }

    default Set<Validator<?, ?>> validators() {
        return Set.of();
    }

    /** Schemas of the types of polymorphic configurations. */
    default Collection<Class<?>> polymorphicSchemaExtensions() {
        return Set.of();
    }
}
