/*
 * Keeps the set of features the current license enables and answers feature checks against it.
 * Each license update event replaces the set under the write lock, while the three check methods
 * read it under the read lock, so a check sees either the old or the new set in full. Until the
 * first update the set is empty, so any single-feature check fails.
 */
package org.renvano.internal.license;

import com.typesafe.config.Config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ignite3.internal.event.EventListener;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.renvano.internal.license.event.LicenseUpdateEventParameters;

/**
 * License feature checker used to verify that required features are allowed by the current license.
 */
public class LicenseFeatureCheckerImpl implements LicenseFeatureChecker, EventListener<LicenseUpdateEventParameters> {

    /** Feature by name. */
    private static final Map<String, LicenseFeature> FEATURE_BY_NAME = Stream.of(LicenseFeature.values())
            .collect(Collectors.toMap(Enum::name, Function.identity()));

    /** Read write lock to avoid partial license state. */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /** Enabled features. */
    private Set<LicenseFeature> enabledFeatures = Set.of();

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Boolean> notify(LicenseUpdateEventParameters parameters) {
        // Exclusive lock: checks wait until the new set is assigned.
        readWriteLock.writeLock().lock();

        try {
            Config licenseObj = parameters.license();
            // A license without a features list enables nothing.
            if (licenseObj.hasPath("features")) {
                // Names must match enum constant names exactly; unknown names are dropped and
                // duplicates collapse. For example, a list with one known constant name and one
                // unknown string yields a one-element set.
                enabledFeatures = licenseObj.getStringList("features").stream()
                        .map(FEATURE_BY_NAME::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
            } else {
                enabledFeatures = Set.of();
            }
        } finally {
            readWriteLock.writeLock().unlock();
        }

        // Don't unsubscribe from notifications.
        return CompletableFutures.falseCompletedFuture();
    }

    /** {@inheritDoc} */
    @Override
    public void checkFeature(LicenseFeature feature) {
        readWriteLock.readLock().lock();

        try {
            // Throws with a one-element set naming the missing feature.
            if (!enabledFeatures.contains(feature)) {
                throw new MissingRequiredFeaturesException(Collections.singleton(feature));
            }
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void checkAllFeature(Set<LicenseFeature> features) {
        readWriteLock.readLock().lock();

        try {
            // Created only on the first missing feature, so a passing check allocates nothing; an
            // empty request never throws.
            Set<LicenseFeature> deniedFeatures = null;
            for (LicenseFeature reqFeature : features) {
                if (!enabledFeatures.contains(reqFeature)) {
                    if (deniedFeatures == null) {
                        deniedFeatures = EnumSet.noneOf(LicenseFeature.class);
                    }
                    deniedFeatures.add(reqFeature);
                }
            }

            if (deniedFeatures != null) {
                // Reports every missing feature, not just the first: requesting three features
                // with only one enabled reports the other two.
                throw new MissingRequiredFeaturesException(deniedFeatures);
            }
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void checkAnyFeature(Set<LicenseFeature> features) {
        readWriteLock.readLock().lock();

        try {
            for (LicenseFeature reqFeature : features) {
                if (enabledFeatures.contains(reqFeature)) {
                    return;
                }
            }

            // Reached when none of the requested features is enabled, including for an empty
            // request; the whole requested set is reported.
            throw new MissingRequiredFeaturesException(features);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }
}
