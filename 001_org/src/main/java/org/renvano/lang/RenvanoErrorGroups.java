/*
 * Declares the program's own error group numbers and codes, building each code from its group and
 * a sequence number with errorCode; the nested License class holds the license group and its two
 * codes, and neither class can be instantiated.
 */
package org.renvano.lang;

import static org.apache.ignite3.lang.ErrorGroups.errorCode;

/**
 * Error groups and codes of the program's own errors.
 */
public final class RenvanoErrorGroups {
    private RenvanoErrorGroups() {
    }

    /** License errors. */
    public static final class License {
        /** License error group. */
        public static final short LICENSE_ERR_GROUP = 1001;

        /** The license signature does not match its content. */
        public static final int INVALID_SIGNATURE = errorCode(LICENSE_ERR_GROUP, 1);

        /** A feature is not allowed by the license. */
        public static final int MISSING_REQUIRED_FEATURES = errorCode(LICENSE_ERR_GROUP, 2);

        private License() {
        }
    }
}
