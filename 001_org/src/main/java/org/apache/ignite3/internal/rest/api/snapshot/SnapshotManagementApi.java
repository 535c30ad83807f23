package org.apache.ignite3.internal.rest.api.snapshot;

import io.micronaut.http.MediaType;
import io.micronaut.http.annotation.Body;
import io.micronaut.http.annotation.Get;
import io.micronaut.http.annotation.PathVariable;
import io.micronaut.http.annotation.Post;
import io.micronaut.http.annotation.Produces;
import io.micronaut.http.annotation.QueryValue;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** REST API of snapshots, under {@code /management/v1/snapshot}. */
@Produces(MediaType.APPLICATION_JSON)
public interface SnapshotManagementApi {
    /** Creates a snapshot; answers the snapshot id. */
    @Post("create")
    CompletableFuture<Long> create(@Body CreateCommand createCommand);

    /** Lists every create, restore and delete operation. */
    @Get("operations")
    CompletableFuture<List<SnapshotOperation>> getOperations();

    /** One operation: its global state, or with {@code allNodes} its state on each node while it runs. */
    @Get("operations/{operationId}")
    CompletableFuture<List<SnapshotOperation>> getOperation(
            @PathVariable("operationId") long operationId,
            @QueryValue(value = "allNodes", defaultValue = "false") boolean allNodes
    );

    /** Restores tables of a snapshot; answers the operation id. */
    @Post("restore")
    CompletableFuture<Long> restore(@Body RestoreCommand restoreCommand);

    /** Deletes a snapshot; answers the operation id. */
    @Post("delete")
    CompletableFuture<Long> delete(@Body DeleteCommand deleteCommand);
}
