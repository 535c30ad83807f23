package org.renvano.internal.license;

/**
 * Features a license may allow; the names are the entries of the license's {@code features} list.
 */
public enum LicenseFeature {
    /** Cluster snapshots. */
    SNAPSHOTS
}
