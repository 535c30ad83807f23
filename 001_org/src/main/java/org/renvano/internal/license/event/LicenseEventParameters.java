package org.renvano.internal.license.event;

import org.apache.ignite3.internal.event.EventParameters;

/**
 * Parameters of the license events.
 */
public interface LicenseEventParameters extends EventParameters {
    /** Returns the event type. */
    LicenseEvent type();
}
