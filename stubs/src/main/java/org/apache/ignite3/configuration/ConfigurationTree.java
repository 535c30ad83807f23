/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** A tree of the configuration: a root, a nested configuration or an element of a named list. */
public interface ConfigurationTree<VIEW, CHANGE> extends ConfigurationProperty<VIEW> {
    /** Changes the tree; fails with {@link ConfigurationValidationException} when a validator refuses it. */
    CompletableFuture<Void> change(Consumer<CHANGE> change);

    /** This tree, read without caches. */
    ConfigurationTree<VIEW, CHANGE> directProxy();
}
