/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.configuration.notifications;

import org.jetbrains.annotations.Nullable;

/** A value before and after a change. */
public interface ConfigurationNotificationEvent<VIEW> {
    /** The value before; null at start. */
    @Nullable VIEW oldValue();

    /** The value after. */
    VIEW newValue();

    /** Revision of the configuration after the change. */
    long storageRevision();
}
