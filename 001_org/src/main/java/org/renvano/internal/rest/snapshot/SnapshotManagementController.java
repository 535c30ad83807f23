/*
 * Serves the snapshot REST endpoints under /management/v1/snapshot as a thin layer over
 * SnapshotFacade, returning the facade's futures unchanged. Create, restore and delete are logged
 * at info level before they are forwarded. The two read endpoints are forwarded without logging.
 * cleanResources() drops the facade reference as ResourceHolder cleanup.
 */
package org.renvano.internal.rest.snapshot;

import io.micronaut.http.annotation.Body;
import io.micronaut.http.annotation.Controller;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.rest.ResourceHolder;
import org.apache.ignite3.internal.rest.api.snapshot.CreateCommand;
import org.apache.ignite3.internal.rest.api.snapshot.DeleteCommand;
import org.apache.ignite3.internal.rest.api.snapshot.RestoreCommand;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotManagementApi;
import org.apache.ignite3.internal.rest.api.snapshot.SnapshotOperation;
import org.renvano.internal.snapshots.SnapshotFacade;

/**
 * Controller to manage snapshots.
 */
@Controller("/management/v1/snapshot")
public class SnapshotManagementController implements SnapshotManagementApi, ResourceHolder {
    private static final IgniteLogger LOG = Loggers.forClass(SnapshotManagementController.class);

    /**
     * Not final, so that cleanResources() can clear it.
     */
    private SnapshotFacade snapshotFacade;

    /**
     * Constructor.
     *
     * @param snapshotFacade Snapshot facade.
     */
    public SnapshotManagementController(SnapshotFacade snapshotFacade) {
        this.snapshotFacade = snapshotFacade;
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Long> create(@Body CreateCommand createCommand) {
        // The start time is optional. A null epoch value stays null; otherwise it becomes an
        // Instant, so 1500 gives an instant 1.5 seconds after the epoch.
        Long epochMillis = createCommand.startTimeEpochMilli();
        Instant timestamp = epochMillis == null ? null : Instant.ofEpochMilli(epochMillis);
        // The log line is written before the facade call, so the command is recorded even if the
        // call throws.
        LOG.info("Received snapshot creation command [snapshotType={}, tableNames={}, timestamp={}]",
                createCommand.snapshotType(), createCommand.tableNames(), timestamp);
        // A null timestamp reaches the facade as null.
        return snapshotFacade.createSnapshot(createCommand.snapshotType(), createCommand.tableNames(), timestamp);
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<List<SnapshotOperation>> getOperations() {
        return snapshotFacade.getSnapshotOperationsList();
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<List<SnapshotOperation>> getOperation(long operationId, boolean allNodes) {
        // The id and the allNodes flag both go to the facade unchanged, and the result is a list
        // even though a single id is requested.
        return snapshotFacade.getOperationById(operationId, allNodes);
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Long> restore(RestoreCommand restoreCommand) {
        // Only the snapshot id is logged. The table names are passed to the facade but are not
        // logged.
        LOG.info("Received snapshot restore command, snapshotId = {}", restoreCommand.snapshotId());
        return snapshotFacade.restoreFullSnapshot(restoreCommand.snapshotId(), restoreCommand.tableNames());
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<Long> delete(DeleteCommand deleteCommand) {
        LOG.info("Received snapshot delete command, snapshotId = {}", deleteCommand.snapshotId());
        // Deletion uses only the snapshot id from the command.
        return snapshotFacade.deleteSnapshot(deleteCommand.snapshotId());
    }

    /** {@inheritDoc} */
    @Override
    public void cleanResources() {
        snapshotFacade = null;
    }
}
