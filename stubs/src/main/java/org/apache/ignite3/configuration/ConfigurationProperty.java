/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration;

import org.apache.ignite3.configuration.notifications.ConfigurationListener;

/** A part of the configuration: a value or a tree. */
public interface ConfigurationProperty<VIEW> {
    /** Current value. */
    VIEW value();

    /** Subscribes to the value at start and to each change of it. */
    void listen(ConfigurationListener<VIEW> listener);

    /** Unsubscribes. */
    void stopListen(ConfigurationListener<VIEW> listener);
}
