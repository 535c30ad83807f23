/*
 * Handles per-node local state updates of one snapshot restore operation and closes the operation
 * when it finishes. nodeNameFromKey, onSnapshotCompleteImpl and onSnapshotFailedImpl override
 * hooks of LocalSnapshotStateListener. Both finish hooks first run catalog commands. Then, on the
 * context thread pool, they build the same kind of Meta Storage operations through
 * completeSnapshot. The two paths differ only in the status, the description and which tables they
 * drop.
 */
package org.renvano.internal.snapshots.coordinator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.ignite3.internal.catalog.CatalogCommand;
import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.apache.ignite3.internal.util.ByteUtils;
import org.renvano.internal.snapshots.SnapshotManager;
import org.renvano.internal.snapshots.SnapshotManagerContext;
import org.renvano.internal.snapshots.catalog.DropExistingTablesCommand;
import org.renvano.internal.snapshots.catalog.RenameTemporaryTablesCommand;
import org.renvano.internal.snapshots.catalog.SwitchTablesAccessCommand;
import org.renvano.internal.snapshots.communication.metastorage.MetaStorageKeys;
import org.renvano.internal.snapshots.communication.metastorage.RestoreSnapshotGlobalState;
import org.renvano.internal.snapshots.communication.metastorage.SnapshotStatus;
import org.renvano.internal.snapshots.meta.ObjectDescriptorView;
import org.renvano.internal.snapshots.meta.SnapshotMeta;
import org.renvano.internal.snapshots.meta.TableDescriptorView;

/**
 * Listener for local state updates, that are received from the Snapshot Coordinator's watch.
 */
class RestoreSnapshotLocalStateWatch extends LocalSnapshotStateListener {
    /** Current state of the global snapshot restore operation. */
    private final RestoreSnapshotGlobalState snapshotState;

    /** Meta of a snapshot that is being restored. */
    private final SnapshotMeta targetSnapshotMeta;

    RestoreSnapshotLocalStateWatch(
            SnapshotManagerContext context,
            SnapshotCoordinatorState snapshotCoordinatorState,
            RestoreSnapshotGlobalState initialState,
            SnapshotMeta targetSnapshotMeta
    ) {
        // The operation id and the participating node names come from the initial global state,
        // and that same state is kept as the base for the final global state.
        super(context, snapshotCoordinatorState, initialState.operationId(), initialState.nodeNames());

        this.snapshotState = initialState;
        this.targetSnapshotMeta = targetSnapshotMeta;
    }

    SnapshotMeta targetSnapshotMeta() {
        return targetSnapshotMeta;
    }

    @Override
    protected String nodeNameFromKey(byte[] key) {
        return MetaStorageKeys.nodeNameFromRestoreLocalStateKey(key);
    }

    /**
     * Groups the restored tables' names by schema, e.g. tables A and B in schema S give {S=[A,
     * B]}. The commands unlock the tables, drop the existing tables with those names, then rename
     * the tables carrying this operation's temporary prefix. Dropping comes before renaming so the
     * target names are free.
     */
    @Override
    protected CompletableFuture<List<Operation>> onSnapshotCompleteImpl(long operationId, String nodeName) {
        Map<String, List<String>> tableNamesBySchema = targetSnapshotMeta.tableSnapshotMetas().stream()
                .map(tableSnapshotMeta -> tableSnapshotMeta.schema().tableDescriptor())
                .collect(Collectors.groupingBy(TableDescriptorView::schemaName,
                        Collectors.mapping(ObjectDescriptorView::name, Collectors.toList())));

        List<CatalogCommand> commands = List.of(
                SwitchTablesAccessCommand.unlockTables(targetSnapshotMeta),
                new DropExistingTablesCommand(tableNamesBySchema),
                new RenameTemporaryTablesCommand(SnapshotManager.tmpTableNamePrefix(snapshotState.operationId()), targetSnapshotMeta)
        );

        // Meta Storage operations are built only after the catalog commands succeed; if execute
        // fails, the returned future fails and no operations are produced.
        return context.catalogManager().execute(commands)
                .thenApplyAsync(v -> completeSnapshot(SnapshotStatus.COMPLETED, ""), context.threadPool());
    }

    @Override
    protected CompletableFuture<List<Operation>> onSnapshotFailedImpl(long operationId, String nodeName, String message) {
        // Unlike the success path, each table name gets this operation's temporary prefix, so only
        // the prefixed tables are dropped and tables under the plain names are left in place.
        String tmpTablePrefix = SnapshotManager.tmpTableNamePrefix(snapshotState.operationId());

        // Dropping only temporary tables.
        Map<String, List<String>> tableNamesBySchema = targetSnapshotMeta.tableSnapshotMetas().stream()
                .map(tableSnapshotMeta -> tableSnapshotMeta.schema().tableDescriptor())
                .collect(Collectors.groupingBy(TableDescriptorView::schemaName,
                        Collectors.mapping(tableView -> tmpTablePrefix + tableView.name(), Collectors.toList())));

        List<CatalogCommand> commands = List.of(
                SwitchTablesAccessCommand.unlockTables(targetSnapshotMeta),
                new DropExistingTablesCommand(tableNamesBySchema)
        );

        return context.catalogManager().execute(commands)
                .thenApplyAsync(v -> completeSnapshot(SnapshotStatus.FAILED, message), context.threadPool());
    }

    /**
     * Builds a new global state with the given status and description, keeping nodes, tables,
     * target snapshot and timestamp from the current state. The list holds one put for that state,
     * one removal of the restore lock key and one removal of each node's local state key. For
     * example, three nodes give 2 + 3 = 5 operations, which matches the initial capacity.
     */
    private List<Operation> completeSnapshot(SnapshotStatus status, String description) {
        var newGlobalState = new RestoreSnapshotGlobalState(
                status,
                snapshotState.nodeNames(),
                snapshotState.tableNames(),
                snapshotState.targetSnapshotId(),
                snapshotState.timestamp(),
                description
        );

        ArrayList<Operation> operations = new ArrayList<>(snapshotState.nodeNames().size() + 2);

        operations.add(Operations.put(MetaStorageKeys.restoreSnapshotGlobalStateKey(snapshotState.operationId()),
                ByteUtils.toBytes(newGlobalState)));
        operations.add(Operations.remove(MetaStorageKeys.restoreSnapshotLockKey()));

        for (String nodeName : snapshotState.nodeNames()) {
            operations.add(Operations.remove(MetaStorageKeys.restoreSnapshotLocalStateKey(snapshotState.operationId(), nodeName)));
        }

        return operations;
    }
}
