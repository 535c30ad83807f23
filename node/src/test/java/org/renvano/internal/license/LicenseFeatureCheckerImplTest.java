/*
 * Tests that the feature checker answers from the features of the licence it was last notified of.
 * apply parses a licence and hands it to notify directly, with no signature check. The checks then
 * pass or throw MissingRequiredFeaturesException.
 */
package org.renvano.internal.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.typesafe.config.ConfigFactory;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.renvano.internal.license.event.LicenseUpdateEventParameters;

/** Features of the licence last applied (licences built here, not signed). */
class LicenseFeatureCheckerImplTest {
    private final LicenseFeatureCheckerImpl checker = new LicenseFeatureCheckerImpl();

    private void apply(String licence) {
        checker.notify(LicenseUpdateEventParameters.applied(ConfigFactory.parseString(licence)));
    }

    @Test
    void featuresFollowTheAppliedLicence() {
        // Before any licence every feature is refused.
        MissingRequiredFeaturesException e = assertThrows(MissingRequiredFeaturesException.class,
                () -> checker.checkFeature(LicenseFeature.SNAPSHOTS));
        assertEquals("License violation detected: SNAPSHOTS is not allowed by the license", e.getMessage());

        // The unknown feature name is ignored rather than failing the licence.
        apply("features = [UNKNOWN, SNAPSHOTS]");
        checker.checkFeature(LicenseFeature.SNAPSHOTS);
        checker.checkAllFeature(Set.of(LicenseFeature.SNAPSHOTS));
        checker.checkAnyFeature(Set.of(LicenseFeature.SNAPSHOTS));

        // Lower-case snapshots does not match, and this licence replaces the earlier one, so
        // SNAPSHOTS is no longer allowed.
        apply("features = [UNKNOWN, snapshots]");
        assertThrows(MissingRequiredFeaturesException.class, () -> checker.checkAllFeature(Set.of(LicenseFeature.SNAPSHOTS)));
        assertThrows(MissingRequiredFeaturesException.class, () -> checker.checkAnyFeature(Set.of(LicenseFeature.SNAPSHOTS)));
    }
}
