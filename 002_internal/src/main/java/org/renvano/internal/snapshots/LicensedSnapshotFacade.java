/*
 * Guards snapshot operations behind a licence. Each overridden call first asks the checker for the
 * SNAPSHOTS feature, then forwards its arguments unchanged to the wrapped facade and returns that
 * facade's future as is. Beyond the delegate and the checker, the wrapper keeps no state of its
 * own. unwrap exposes the delegate to callers that need the concrete facade.
 */
package org.renvano.internal.snapshots;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.rest.api.snapshot.SnapshotOperation;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotType;
import org.apache.ignite3.internal.wrapper.Wrapper;
import org.renvano.internal.license.LicenseFeature;
import org.renvano.internal.license.LicenseFeatureChecker;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * {@link SnapshotFacade} that checks the snapshot licence before every call of the facade it wraps.
 */
public class LicensedSnapshotFacade extends SnapshotFacade implements Wrapper {
    /**
     * Receives every call once the licence check has passed.
     */
    private final SnapshotFacade snapshotFacade;

    /**
     * Consulted on every call rather than once at construction.
     */
    private final LicenseFeatureChecker licenseFeatureChecker;

    public LicensedSnapshotFacade(SnapshotFacade snapshotFacade, LicenseFeatureChecker licenseFeatureChecker) {
        // Every public method is overridden to call the wrapped facade, so the inherited state is never used.
        super(null, null, null);
        this.snapshotFacade = snapshotFacade;
        this.licenseFeatureChecker = licenseFeatureChecker;
    }


    @TestOnly
    @Override
    public CompletableFuture<Long> createSnapshot(SnapshotType snapshotType, Set<String> tableNames) {
        // The check runs before delegating, so if checkFeature throws, the wrapped facade is never
        // invoked and the caller gets the exception directly instead of a failed future.
        checkLicenseAllowsSnapshots();
        return snapshotFacade.createSnapshot(snapshotType, tableNames);
    }

    @Override
    public CompletableFuture<Long> createSnapshot(SnapshotType snapshotType, Set<String> tableNames, @Nullable Instant timestamp) {
        checkLicenseAllowsSnapshots();
        // The timestamp is passed through as is, including null.
        return snapshotFacade.createSnapshot(snapshotType, tableNames, timestamp);
    }

    @TestOnly
    @Override
    public CompletableFuture<Long> restoreFullSnapshot(long targetSnapshotId) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.restoreFullSnapshot(targetSnapshotId);
    }

    @Override
    public CompletableFuture<Long> restoreFullSnapshot(long targetSnapshotId, Set<String> tableNames) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.restoreFullSnapshot(targetSnapshotId, tableNames);
    }

    @Override
    public CompletableFuture<Long> deleteSnapshot(long targetSnapshotId) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.deleteSnapshot(targetSnapshotId);
    }

    @Override
    public CompletableFuture<List<SnapshotOperation>> getSnapshotOperationsList() {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.getSnapshotOperationsList();
    }

    @Override
    public CompletableFuture<List<SnapshotOperation>> getOperationById(long operationId, boolean allNodes) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.getOperationById(operationId, allNodes);
    }

    @Override
    public <T> T unwrap(Class<T> classToUnwrap) {
        // Returns only the directly wrapped facade; Class.cast throws ClassCastException when it
        // is not an instance of the requested class.
        return classToUnwrap.cast(snapshotFacade);
    }

    private void checkLicenseAllowsSnapshots() {
        // Every facade method in this class goes through this single feature check.
        licenseFeatureChecker.checkFeature(LicenseFeature.SNAPSHOTS);
    }
}
