package org.renvano.internal.snapshots;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.rest.api.snapshot.SnapshotOperation;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotType;
import org.apache.ignite3.internal.wrapper.Wrapper;
import org.renvano.internal.license.LicenseFeature;
import org.renvano.internal.license.LicenseFeatureChecker;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

/**
 * Реализация интерфейса {@link SnapshotFacade}, проверяющая лицензию на снапшоты.
 */
public class LicensedSnapshotFacade implements SnapshotFacade, Wrapper {
    private final SnapshotFacade snapshotFacade;

    private final LicenseFeatureChecker licenseFeatureChecker;

    public LicensedSnapshotFacade(SnapshotFacade snapshotFacade, LicenseFeatureChecker licenseFeatureChecker) {
        this.snapshotFacade = snapshotFacade;
        this.licenseFeatureChecker = licenseFeatureChecker;
    }


    @TestOnly
    @Override
    public CompletableFuture<UUID> createSnapshot(SnapshotType snapshotType, Set<String> tableNames) {
        // Every operation, including the read-only listing and lookups below, checks the SNAPSHOTS
        // feature first; the delegate is called only after the check returns.
        checkLicenseAllowsSnapshots();
        return snapshotFacade.createSnapshot(snapshotType, tableNames);
    }

    @Override
    public CompletableFuture<UUID> createSnapshot(SnapshotType snapshotType, Set<String> tableNames, @Nullable Instant timestamp) {
        checkLicenseAllowsSnapshots();
        // Goes to the four-argument delegate overload with a null destination, so this path uses
        // the same delegate method as the explicit-destination one.
        return snapshotFacade.createSnapshot(snapshotType, tableNames, null, timestamp);
    }

    @Override
    public CompletableFuture<UUID> createSnapshot(SnapshotType snapshotType, Set<String> tableNames, @Nullable String destination,
            @Nullable Instant timestamp) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.createSnapshot(snapshotType, tableNames, destination, timestamp);
    }

    @TestOnly
    @Override
    public CompletableFuture<UUID> restoreSnapshot(UUID targetSnapshotId) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.restoreSnapshot(targetSnapshotId);
    }

    @Override
    public CompletableFuture<UUID> restoreSnapshot(UUID targetSnapshotId, Set<String> tableNames) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.restoreSnapshot(targetSnapshotId, tableNames);
    }

    @Override
    public CompletableFuture<UUID> restoreSnapshot(UUID targetSnapshotId, Set<String> tableNames, String source) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.restoreSnapshot(targetSnapshotId, tableNames, source);
    }

    @Override
    public CompletableFuture<UUID> deleteSnapshot(UUID targetSnapshotId) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.deleteSnapshot(targetSnapshotId);
    }

    @Override
    public CompletableFuture<List<SnapshotOperation>> getSnapshotOperationsList() {
        // Read-only queries go through the same license check as the operations that create,
        // restore or delete snapshots.
        checkLicenseAllowsSnapshots();
        return snapshotFacade.getSnapshotOperationsList();
    }

    @Override
    public CompletableFuture<List<SnapshotOperation>> getOperationById(UUID operationId, boolean allNodes) {
        checkLicenseAllowsSnapshots();
        return snapshotFacade.getOperationById(operationId, allNodes);
    }

    @Override
    public <T> T unwrap(Class<T> classToUnwrap) {
        // Returns the wrapped facade itself, not this wrapper, and skips the license check;
        // Class.cast throws ClassCastException if the delegate is not an instance of
        // classToUnwrap.
        return classToUnwrap.cast(snapshotFacade);
    }

    /**
     * Single place for the feature check, so every public method is gated on the same feature.
     */
    private void checkLicenseAllowsSnapshots() {
        licenseFeatureChecker.checkFeature(LicenseFeature.SNAPSHOTS);
    }
}
