package org.renvano.internal.license.event;

import org.apache.ignite3.internal.event.Event;

/**
 * License events.
 */
public enum LicenseEvent implements Event {
    /** A license was verified and became the current one. */
    LICENSE_APPLIED
}
