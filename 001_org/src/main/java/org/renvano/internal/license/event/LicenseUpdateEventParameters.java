package org.renvano.internal.license.event;

import com.typesafe.config.Config;

/**
 * Parameters for the license events.
 *
 * @see LicenseEvent
 */
public class LicenseUpdateEventParameters implements LicenseEventParameters {
    /** Event type. */
    private final LicenseEvent type;

    /** Parsed license object. */
    private final Config licObj;

    /**
     * Private, so the event type is always fixed by a factory method such as applied() and never
     * passed in freely.
     */
    private LicenseUpdateEventParameters(LicenseEvent type, Config licObj) {
        this.type = type;
        this.licObj = licObj;
    }

    /**
     * Returns a new instance of this class with {@link LicenseEvent#LICENSE_APPLIED} event type.
     *
     * @param licObj Parsed license object.
     * @return A new instance of this class with {@link LicenseEvent#LICENSE_APPLIED} event type.
     */
    public static LicenseUpdateEventParameters applied(Config licObj) {
        // The parsed license is kept as given and is not validated here.
        return new LicenseUpdateEventParameters(LicenseEvent.LICENSE_APPLIED, licObj);
    }

    @Override
    public LicenseEvent type() {
        return type;
    }

    /**
     * Returns parsed license object.
     *
     * @return Parsed license object.
     */
    public Config license() {
        return licObj;
    }
}
