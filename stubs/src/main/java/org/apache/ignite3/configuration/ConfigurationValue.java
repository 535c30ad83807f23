/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

import java.util.concurrent.CompletableFuture;

/** A leaf value of the configuration. */
public interface ConfigurationValue<VIEW> extends ConfigurationProperty<VIEW> {
    /** Changes the value; fails with {@link ConfigurationValidationException} when a validator refuses it. */
    CompletableFuture<Void> update(VIEW newValue);
}
