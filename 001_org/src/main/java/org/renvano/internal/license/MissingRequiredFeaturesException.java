package org.renvano.internal.license;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.util.CollectionUtils;
import org.renvano.lang.RenvanoErrorGroups;

/**
 * Represents an error which occurs whenever the cluster uses features that are not allowed by the license.
 */
public class MissingRequiredFeaturesException extends IgniteInternalException {
    MissingRequiredFeaturesException(Set<LicenseFeature> features) {
        super(RenvanoErrorGroups.License.MISSING_REQUIRED_FEATURES, "License violation detected: {} not allowed by the license",
                toString(features));
    }

    /** Formats the feature names together with the matching verb form. */
    private static String toString(Set<LicenseFeature> features) {
        // A single feature takes the singular verb, e.g. "X is". An empty set falls through to the
        // plural branch and gives "[] are".
        if (features.size() == 1) {
            return CollectionUtils.first(features).name() + " is";
        }

        // Names are sorted so the message does not depend on the set's iteration order,
        // e.g. "[A, B] are".
        return features.stream().map(Enum::name).sorted().collect(Collectors.joining(", ", "[", "]")) + " are";
    }
}
