package org.renvano.internal.license;

import java.util.Set;

/**
 * Allows to verify that features required by some component are allowed by current license.
 */
public interface LicenseFeatureChecker {
    /**
     * Checks whether the given features are enabled by current license.
     *
     * @param feature Required feature to check.
     * @throws MissingRequiredFeaturesException if the feature is not enabled.
     */
    void checkFeature(LicenseFeature feature) throws MissingRequiredFeaturesException;

    /**
     * Checks whether all given features are enabled by current license.
     *
     * @param features Required features to check.
     * @throws MissingRequiredFeaturesException if one of the features is not enabled.
     */
    void checkAllFeature(Set<LicenseFeature> features) throws MissingRequiredFeaturesException;

    /**
     * Checks that at least one of given features are enabled by current license.
     *
     * @param features Required features to check.
     * @throws MissingRequiredFeaturesException if all features are not enabled.
     */
    void checkAnyFeature(Set<LicenseFeature> features) throws MissingRequiredFeaturesException;
}
