/*
 * Starts a point-in-time recovery on the coordinator. prepare checks that every requested table
 * exists in the catalog active at the request timestamp. init then claims the recovery lock and
 * records the PREPARED state in one conditional meta-storage write. start then runs catalog
 * commands that lock the tables and create "__RECOVERY" temporary copies, and registers those
 * temporary table ids with the coordinator's rebalance watch. Finally it registers a local-state
 * prefix watch and writes STARTED, guarded by the stored coordinator term. Failures during start
 * are reported through the local state watch's onFail, and the future that call returns becomes
 * the result.
 */
package org.renvano.internal.pitr;

import static java.util.concurrent.CompletableFuture.failedFuture;
import static org.apache.ignite3.internal.lang.IgniteStringFormatter.format;
import static org.apache.ignite3.internal.util.ByteUtils.longToBytesKeepingOrder;
import static org.apache.ignite3.internal.util.ByteUtils.stringToBytes;
import static org.apache.ignite3.internal.util.ByteUtils.toBytes;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;
import static org.apache.ignite3.internal.util.IgniteUtils.inBusyLockAsync;
import static org.renvano.internal.pitr.catalog.TablesAccessCommand.lock;
import static org.renvano.internal.pitr.metastorage.PitrMetaStorageKeys.pitrCoordinatorTermKey;
import static org.renvano.internal.pitr.metastorage.PitrMetaStorageKeys.pitrGlobalStateKey;
import static org.renvano.internal.pitr.metastorage.PitrMetaStorageKeys.pitrLocalStatePrefix;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.ignite3.internal.catalog.Catalog;
import org.apache.ignite3.internal.catalog.CatalogApplyResult;
import org.apache.ignite3.internal.catalog.descriptors.CatalogSchemaDescriptor;
import org.apache.ignite3.internal.lang.ByteArray;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.metastorage.dsl.Condition;
import org.apache.ignite3.internal.metastorage.dsl.Conditions;
import org.apache.ignite3.internal.metastorage.dsl.Operation;
import org.apache.ignite3.internal.metastorage.dsl.Operations;
import org.renvano.internal.pitr.catalog.CreateTempTablesCommand;
import org.renvano.internal.pitr.catalog.TablesAccessCommand;
import org.renvano.internal.pitr.exception.PitrException;
import org.renvano.internal.pitr.message.RecoveryRequestMessage;
import org.renvano.internal.pitr.metastorage.PitrGlobalState;
import org.renvano.internal.pitr.metastorage.PitrLocalStateWatch;
import org.renvano.internal.pitr.metastorage.PitrMetaStorageKeys;
import org.renvano.internal.pitr.metastorage.PitrStatus;

/**
 * {@link PitrOperation} captures state of one Point in Time recovery process.
 *
 * <p>When a recovery process starts on a coordinator node, the following sequence of events takes place:
 * <ol>
 *   <li>PITR records a {@link PitrGlobalState} in the meta storage and acquires a distributed recovery lock.</li>
 *   <li>PITR locks the recovered tables and creates temporary tables for them using internal catalog commands:
 *     {@link TablesAccessCommand} and {@link CreateTempTablesCommand}.</li>
 *   <li>PITR checks that none of the temporary tables is being rebalanced.</li>
 *   <li>PITR registers a watch on local states and transitions into {@link PitrStatus#STARTED} state of its global state
 *     machine, unless the coordinator has changed.</li>
 * </ol>
 */
class PitrOperation {
    private static final IgniteLogger LOG = Loggers.forClass(PitrOperation.class);

    /**
     * Supplies the busy lock, catalog manager, meta storage manager, thread pool and node name
     * used by every step.
     */
    private final PitrManagerContext context;
    /**
     * Provides this coordinator's term, which is stored with the operation and used to guard the
     * STARTED write, and the rebalance watch that temporary tables are registered with.
     */
    private final CoordinatorState coordinatorState;

    PitrOperation(PitrManagerContext context, CoordinatorState coordinatorState) {
        this.context = context;
        this.coordinatorState = coordinatorState;
    }

    /**
     * Runs under the node busy lock. The returned future fails with PitrException if a table is
     * missing at the timestamp or another operation holds the lock. Failures after the lock is
     * taken go through the local state watch instead.
     */
    CompletableFuture<Void> prepare(RecoveryRequestMessage message, UUID operationId, Set<String> nodeNames) {
        return inBusyLockAsync(context.busyLock(), () -> {
            Set<TableName> tableNames = TableName.from(message.tableNames());

            // The catalog version active at the request timestamp is resolved once here, and the
            // resulting catalog is later handed to CreateTempTablesCommand.
            int requestedCatalogVersion = context.catalogManager().activeCatalogVersion(message.timestampLong());
            Catalog requestedCatalog = context.catalogManager().catalog(requestedCatalogVersion);
            assert requestedCatalog != null : requestedCatalogVersion;

            for (TableName table : tableNames) {
                // A table counts as missing when either its schema or the table itself is absent.
                // An unqualified request name has already been placed in the default SQL schema by
                // TableName.
                CatalogSchemaDescriptor schema = context.catalogManager().activeCatalog(message.timestampLong()).schema(table.schema());
                if (schema == null || schema.table(table.name()) == null) {
                    return failedFuture(new PitrException(format(
                            "Unable to start point in time recovery. There's no table {} at the given timestamp: {}",
                            table.name(),
                            message.timestamp()
                    )));
                }
            }

            // The description set here is copied unchanged into the STARTED state. Both states are
            // built with a null final argument.
            var preparedState = new PitrGlobalState(
                    PitrStatus.PREPARED,
                    operationId,
                    nodeNames,
                    tableNames,
                    message.timestamp(),
                    "",
                    requestedCatalogVersion,
                    null
            );

            // init must succeed before any catalog change is made, so a second concurrent request
            // fails without creating temporary tables. The watch is built from the PREPARED state,
            // and the rest runs on the thread pool.
            return init(preparedState)
                    .thenComposeAsync(unused -> {
                        PitrLocalStateWatch localStateWatch = new PitrLocalStateWatch(context, coordinatorState, preparedState);
                        return start(localStateWatch, preparedState, requestedCatalog);
                    }, context.threadPool());
        });
    }

    /**
     * Makes one atomic invoke conditioned on the lock key being absent. It writes the global
     * state, this coordinator's term and the lock key, which holds the operation id as a string.
     * Nothing here removes the lock key.
     */
    private CompletableFuture<Void> init(PitrGlobalState state) {
        ByteArray lockKey = PitrMetaStorageKeys.pitrLockKey();
        Condition condition = Conditions.notExists(lockKey);

        List<Operation> operations = List.of(
                Operations.put(pitrGlobalStateKey(state.operationId()), toBytes(state)),
                Operations.put(pitrCoordinatorTermKey(state.operationId()), longToBytesKeepingOrder(coordinatorState.term())),
                Operations.put(lockKey, stringToBytes(state.operationId().toString()))
        );

        // The empty failure-operations list means that a present lock key leaves the meta storage
        // untouched, and the future then fails.
        return context.metaStorageManager().invoke(condition, operations, List.of())
                .thenAccept(success -> {
                    if (!success) {
                        throw new PitrException(
                                format("Unable to proceed point in time recovery: concurrent operation detected [ID = {}]",
                                        state.operationId()
                        ));
                    }
                });
    }

    /**
     * Can be called with a caller-built watch and state. The result completes normally both when
     * STARTED is written and when a newer coordinator wins. It completes as onFail's future on any
     * exception.
     */
    CompletableFuture<Void> start(PitrLocalStateWatch localStateWatch, PitrGlobalState state, Catalog catalogToRestore) {
        // Both catalog commands go into one execute call, and the single catalog version it yields
        // is used below to find the temporary table ids.
        return lockExistingAndCreateTmpTables(state, catalogToRestore)
                .thenComposeAsync(catalogVersion -> inBusyLockAsync(context.busyLock(), () -> {
                    Catalog catalog = context.catalogManager().catalog(catalogVersion);
                    // Each id is looked up as "__RECOVERY" plus the table name in the original
                    // table's schema, in the catalog version just produced.
                    Set<Integer> tmpTableIds = PitrUtils.tmpTableIds(state, catalog);
                    // addOperation stores the ids and then scans pending assignments. If any
                    // temporary table is already being rebalanced, it throws PitrException, which
                    // reaches handle below as ex.
                    coordinatorState.rebalanceWatch().addOperation(state.operationId(), tmpTableIds);

                    LOG.info("Starting point in time recovery [ID = {}]", state.operationId());
                    // STARTED carries the catalog version produced by the lock and temp-table
                    // commands, not the version requested in prepare.
                    PitrGlobalState startedState = new PitrGlobalState(
                            PitrStatus.STARTED,
                            state.operationId(),
                            state.nodeNames(),
                            state.tables(),
                            state.timestamp(),
                            state.description(),
                            catalogVersion,
                            null
                    );

                    // The prefix watch is registered before STARTED is written, so it is already
                    // listening when the global state changes.
                    context.metaStorageManager().registerPrefixWatch(
                            pitrLocalStatePrefix(startedState.operationId()),
                            localStateWatch
                    );

                    ByteArray coordinatorTermKey = pitrCoordinatorTermKey(state.operationId());
                    byte[] termBytes = longToBytesKeepingOrder(coordinatorState.term());

                    // The write happens only if the stored term is not above ours. For example,
                    // stored 3 with our term 3 passes, and STARTED is written with term 3
                    // re-stored. If a newer coordinator stored 4 while ours is 3, the condition
                    // fails, nothing is written and success is false.
                    return context.metaStorageManager()
                            .invoke(
                                    Conditions.value(coordinatorTermKey).le(termBytes),
                                    List.of(
                                            Operations.put(pitrGlobalStateKey(startedState.operationId()), toBytes(startedState)),
                                            Operations.put(coordinatorTermKey, termBytes)
                                    ),
                                    List.of()
                            );
                }), context.threadPool())
                .handle((success, ex) -> {
                    // handle itself returns a future, either onFail's or an already-completed one,
                    // which thenCompose(Function.identity()) below flattens into the result.
                    if (ex != null) {
                        LOG.error("Point in time recovery start failure [ID = {}]", ex, state.operationId());
                        return localStateWatch.onFail(context.nodeName(), ex.getMessage());
                    } else if (!success) {
                        LOG.info("Point in time recovery coordinator has changed, process will be completed by the new Coordinator.");
                    }
                    return nullCompletedFuture();
                })
                .thenCompose(Function.identity())
                ;
    }

    /**
     * The lock command is listed before CreateTempTablesCommand. The temporary tables use the same
     * "__RECOVERY" prefix that PitrUtils.tmpTableName applies, and catalogToRestore supplies the
     * table definitions as of the requested timestamp.
     */
    private CompletableFuture<Integer> lockExistingAndCreateTmpTables(PitrGlobalState state, Catalog catalogToRestore) {
        return context.catalogManager().execute(List.of(
                lock(state.tables()),
                new CreateTempTablesCommand("__RECOVERY", state.tables(), catalogToRestore)
        )).thenApply(CatalogApplyResult::getCatalogVersion);
    }
}
