/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

/** A leaf value of the configuration. */
public interface ConfigurationValue<VIEW> extends ConfigurationProperty<VIEW> {
}
