/*
 * Manages cross-cluster replications by keeping one ReplicationEntry per replication name in
 * DcrStorage; every public operation reads or rewrites that entry rather than driving a running
 * replication directly. Create, start and stop first open a short-lived client to the source
 * cluster, to read its cluster name or to resolve and check table names, and close it before
 * writing to the store. Stored changes reach the node-local LocalReplicationManager only through
 * the DcrStorageListenerImpl registered in startAsync, which acts on the entry's worker node.
 * stopAsync tears the components down at most once.
 */
package org.renvano.internal.dcr;

import static java.lang.String.format;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.apache.ignite3.internal.util.CompletableFutures.nullCompletedFuture;
import static org.renvano.internal.dcr.DcrErrorHandler.handleFail;
import static org.renvano.internal.dcr.ReplicationStatus.REPLICATING;
import static org.renvano.internal.dcr.ReplicationStatus.STOPPED;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.apache.ignite3.client.IgniteClient;
import org.apache.ignite3.internal.client.TcpIgniteClient;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalTopologyService;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.metastorage.MetaStorageManager;
import org.apache.ignite3.internal.metrics.MetricManager;
import org.apache.ignite3.internal.network.MessagingService;
import org.apache.ignite3.internal.network.TopologyService;
import org.apache.ignite3.internal.util.ExceptionUtils;
import org.apache.ignite3.lang.ErrorGroups;
import org.apache.ignite3.lang.IgniteException;
import org.apache.ignite3.table.IgniteTables;
import org.apache.ignite3.table.QualifiedName;
import org.apache.ignite3.table.Table;
import org.renvano.internal.dcr.exception.ReplicationAlreadyExistsException;
import org.renvano.internal.dcr.exception.ReplicationAlreadyStartedForTableException;
import org.renvano.internal.dcr.exception.ReplicationCreationException;
import org.renvano.internal.dcr.exception.ReplicationException;
import org.renvano.internal.dcr.exception.ReplicationInProgressException;
import org.renvano.internal.dcr.exception.ReplicationNoSourceTableException;
import org.renvano.internal.dcr.exception.ReplicationNoSourceTablesException;
import org.renvano.internal.dcr.exception.ReplicationNotFoundException;
import org.renvano.internal.dcr.exception.ReplicationSchemaSyncException;
import org.renvano.internal.dcr.exception.ReplicationStartupException;
import org.renvano.internal.dcr.exception.ReplicationStopException;
import org.renvano.internal.dcr.message.DcrMessaging;
import org.renvano.internal.dcr.message.ReplicationNodeInfo;
import org.renvano.internal.dcr.metastorage.AuthConfigEntry;
import org.renvano.internal.dcr.metastorage.DcrStorage;
import org.renvano.internal.dcr.metastorage.Disposable;
import org.renvano.internal.dcr.metastorage.ExceptionEntry;
import org.renvano.internal.dcr.metastorage.ReplicationEntry;
import org.renvano.internal.dcr.metastorage.SslConfigEntry;
import org.renvano.internal.dcr.metrics.DcrMetricSource;
import org.jetbrains.annotations.Nullable;

/**
 * Public operations complete asynchronously and fail with ReplicationException subtypes carrying
 * this node's name and the replication name.
 */
public class DcrManagerImpl implements DcrManager {
    /** Logger instance. */
    private static final IgniteLogger LOG = Loggers.forClass(DcrManagerImpl.class);

    /**
     * Flipped by the first stopAsync call, so every later call returns at once without stopping
     * components again.
     */
    private final AtomicBoolean stopGuard = new AtomicBoolean();

    private final String nodeName;
    /**
     * Completes with this target cluster's name; toReplicationInfo joins it, so building any
     * ReplicationInfo blocks until it is known.
     */
    private final CompletableFuture<String> clusterNameFuture;

    /**
     * Shared with the failover component and the storage listener; entries are keyed by
     * replication name.
     */
    private final DcrStorage store;

    private final DcrFailover failover;
    /**
     * Runs replications on this node; the same instance is given to the messaging layer and to the
     * storage listener.
     */
    private final LocalReplicationManager dcrLocal;
    /**
     * showReplication uses it to ask the worker node for the live status of a replication.
     */
    private final DcrMessaging dcrMessaging;

    private final MetricManager metricManager;
    /**
     * Passed to the local manager to report into, registered and enabled in startAsync and
     * unregistered in stopAsync.
     */
    private final DcrMetricSource metricSource = new DcrMetricSource();

    private final IgniteTables tables;

    @Nullable
    private Disposable listenerDisposable;

    public DcrManagerImpl(
            String nodeName,
            CompletableFuture<String> clusterNameFuture,
            IgniteTables tables,
            MetaStorageManager metaStorageManager,
            LogicalTopologyService logicalTopology,
            MessagingService messagingService,
            TopologyService topologyService,
            MetricManager metricManager
    ) {
        this.nodeName = nodeName;
        this.clusterNameFuture = clusterNameFuture;

        // The store is built first because the failover component and, later, the storage listener
        // both take it.
        this.store = new DcrStorage(metaStorageManager);
        this.dcrLocal = new LocalReplicationManager(nodeName, tables, metricSource);

        this.failover = new DcrFailover(nodeName, logicalTopology, topologyService, store);

        // Built after dcrLocal because status requests are answered from that local manager.
        this.dcrMessaging = new DcrMessaging(dcrLocal, messagingService, topologyService);

        this.metricManager = metricManager;

        this.tables = tables;
    }

    @Override
    public CompletableFuture<ReplicationInfo> createReplication(ReplicationOptions options, boolean instantStart) {
        // The entry is fully built before anything is stored, so an unreachable source fails the
        // call without leaving a record. A false result from put is treated as the name already
        // being in use and surfaces as ReplicationAlreadyExistsException.
        return createReplicationEntryAsync(options, instantStart)
                .thenCompose(entry -> store.put(options.name(), entry).thenApply(success -> {
                    if (success) {
                        return toReplicationInfo(options.name(), entry, null);
                    } else {
                        LOG.error("Failed to create replication {}", options.name());
                        throw new ReplicationAlreadyExistsException(options.name());
                    }
                }));
    }

    /**
     * Connects to the source only to read its cluster name; try-with-resources closes the client
     * as soon as the entry is built. The entry has no schema or table statuses yet;
     * startReplication fills those in.
     */
    private CompletableFuture<ReplicationEntry> createReplicationEntryAsync(ReplicationOptions options, boolean instantStart) {
        return buildClient(options, this::handleCreateClientException)
                .thenApply(client -> {
                    try (IgniteClient sourceClient = client) {
                        // The cast relies on the client builder yielding a TcpIgniteClient, the
                        // type that exposes clusterName().
                        String clusterName = ((TcpIgniteClient) sourceClient).clusterName();
                        // The worker is fixed here, once, from the requested replication nodes.
                        String workerNode = chooseWorkerNode(options.replicationNodes());

                        return ReplicationEntry.builder()
                                .sourceClusterAddresses(options.sourceClusterAddresses())
                                .authConfig(toAuthConfigEntry(options.authConfig()))
                                .sslConfig(toSslConfigEntry(options.sslConfig()))
                                .sourceClusterName(clusterName)
                                .replicationNodes(options.replicationNodes())
                                .workerNode(workerNode)
                                .status(instantStart ? REPLICATING : STOPPED)
                                .build();
                    }
                });
    }

    /**
     * With allTables set, lists every table on the source cluster and ignores tableList; otherwise
     * parses the given names without contacting the source.
     */
    private static CompletableFuture<List<QualifiedName>> chooseTablesAsync(
            IgniteClient client,
            boolean allTables,
            @Nullable List<String> tableList) {
        if (allTables) {
            try {
                return client.tables().tablesAsync()
                        .thenApply(tables -> tables.stream()
                                .map(Table::qualifiedName)
                                .collect(toList())
                        );
            } catch (Throwable t) {
                // Synchronous throws become failed futures, so callers handle every failure in one
                // place in their future chain.
                return CompletableFuture.failedFuture(t);
            }
        }

        try {
            // A name that QualifiedName.parse rejects, or a null list, throws here and is turned
            // into a failed future below.
            return CompletableFuture.completedFuture(parseTableNames(tableList));
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }

    @Override
    public CompletableFuture<Boolean> startReplication(String name, String schema, @Nullable List<String> tables, boolean allTables) {
        // Steps run in order: load the entry, connect to the source, resolve table names, check
        // they exist on the source, close the client, reject tables already replicating, check
        // they exist on this target cluster, then mark the tables REPLICATING in the store.
        return store.get(name).thenCompose(replicationEntry -> {
            if (replicationEntry == null) {
                throw new ReplicationNotFoundException(name);
            }

            // A connection failure is mapped to ReplicationStartupException through
            // handleStartClientException.
            return buildClient(name, replicationEntry, this::handleStartClientException)
                    .thenCompose(client -> chooseTablesAsync(client, allTables, tables)
                            .thenCompose(tableNames -> validateSourceTables(client, tableNames, replicationEntry.workerNode()))
                            .whenComplete((tableList, throwable) -> client.close()))
                    .thenApply(tableList -> {
                        // Only a running entry with tracked tables is checked. Example: stored {A:
                        // REPLICATING, B: STOPPED} with request [A, B] matches A and fails naming
                        // A; request [B] passes through unchanged.
                        if (!replicationEntry.tableStatuses().isEmpty() && replicationEntry.isRunning()) {
                            List<String> result = replicationEntry.tableStatuses().entrySet().stream()
                                    .filter(entry -> entry.getValue() == REPLICATING
                                            && tableList.contains(QualifiedName.parse(entry.getKey())))
                                    .map(Map.Entry::getKey)
                                    .collect(toList());

                            if (!result.isEmpty()) {
                                throw new ReplicationAlreadyStartedForTableException("Table '"
                                        + QualifiedName.parse(result.get(0)).toCanonicalForm()
                                        + "' is already replicating.", nodeName, name, null);
                            } else {
                                return tableList;
                            }
                        }

                        return tableList;
                    })
                    .thenCompose(this::validateTargetTables)
                    .thenCompose(tableList -> this.store.update(
                            name,
                            replication -> {
                                // Checked again on the entry handed to the update; null is
                                // returned when every requested table is already REPLICATING, so
                                // there is nothing new to write.
                                if (tableList.stream().allMatch(tableName ->
                                        replication.tableStatuses().get(tableName.toCanonicalForm()) == REPLICATING)) {
                                    return null;
                                }

                                // Writes into the entry's own status map and passes that same map
                                // to the builder; tables that were not requested keep their
                                // status.
                                tableList.forEach(table ->
                                        replication.tableStatuses().put(table.toCanonicalForm(), REPLICATING)
                                );

                                // Example: stored {A: STOPPED} with request [B] gives {A: STOPPED,
                                // B: REPLICATING}, overall status REPLICATING, and the schema
                                // replaced by this call's schema.
                                return replication.toBuilder()
                                        .schema(schema)
                                        .tableStatuses(replication.tableStatuses())
                                        .status(REPLICATING)
                                        .build();
                            },
                            false
                    )
            );
        })
        .whenComplete((updated, throwable) -> {
            // Failures are passed to DcrErrorHandler.handleFail; whenComplete still hands the same
            // failure on to the caller.
            if (throwable != null) {
                handleFail(this.store, this.nodeName, name, throwable);
            }
        });
    }

    @Override
    public CompletableFuture<Boolean> stopReplication(String name, String schema, @Nullable List<String> tables, boolean allTables) {
        return store.get(name).thenCompose(replicationEntry -> {
            if (replicationEntry == null) {
                throw new ReplicationNotFoundException(name);
            }
            // The source client is used only to resolve table names; unlike start, no existence
            // checks run on either side.
            return buildClient(name, replicationEntry, this::handleStopClientException)
                    .thenCompose(client -> chooseTablesAsync(client, allTables, tables)
                            .whenComplete((tableList, throwable) -> client.close()))
                    .thenCompose(tableList -> this.store.update(
                            name,
                            replication -> {
                                // An entry that is not running is left as it is; null means
                                // nothing to write.
                                if (!replication.isRunning()) {
                                    return null;
                                }

                                // The write is skipped when none of the requested tables is
                                // tracked by this replication.
                                if (replication.tableStatuses().keySet().stream()
                                        .distinct()
                                        .noneMatch(tableName -> tableList.contains(QualifiedName.parse(tableName)))) {
                                    return null;
                                }

                                // Once at least one requested table matched, every requested name
                                // is set to STOPPED, including names not yet present in the map.
                                tableList.forEach(table ->
                                        replication.tableStatuses().put(table.toCanonicalForm(), STOPPED)
                                );

                                // Example: {A: REPLICATING, B: REPLICATING} with stop [A] gives
                                // {A: STOPPED, B: REPLICATING} and stays REPLICATING; a later stop
                                // [B] leaves no REPLICATING table, so the overall status becomes
                                // STOPPED.
                                ReplicationStatus replicationStatus = replication.tableStatuses()
                                        .containsValue(REPLICATING) ? REPLICATING : STOPPED;

                                return replication.toBuilder()
                                        .schema(schema)
                                        .status(replicationStatus)
                                        .tableStatuses(replication.tableStatuses())
                                        .build();
                            },
                            false
                    )
            );
        });
    }

    @Override
    public CompletableFuture<Boolean> removeReplication(String name) {
        // The callback vets the stored entry before removal: a running replication throws
        // ReplicationInProgressException, otherwise true lets the removal go ahead.
        return store.remove(name, replicationEntry -> {
            if (replicationEntry.isRunning()) {
                throw new ReplicationInProgressException(
                        "Removing running replication is not supported. It's required to stop it before.",
                        nodeName,
                        name
                );
            }
            return true;
        });
    }

    @Override
    public CompletableFuture<@Nullable ReplicationInfo> showReplication(String name) {
        // An unknown name completes with null instead of failing.
        return store.get(name).thenCompose(replicationEntry -> {
            if (replicationEntry == null) {
                return nullCompletedFuture();
            }

            return dcrMessaging.status(name, replicationEntry.workerNode())
                    .handle((status, throwable) -> {
                        if (throwable != null) {
                            LOG.error("No replication node info on node {}", replicationEntry.workerNode());

                            return null;
                        }
                        return status;
                    })
                    .thenApply(replicationNodeInfo -> toReplicationInfo(
                                    name,
                                    replicationEntry,
                                    replicationNodeInfo
                            )
                    );
        });
    }

    @Override
    public CompletableFuture<Collection<ReplicationInfo>> listReplications() {
        // No node is asked for live status here, so every result reports progress 0; results are
        // gathered into a set.
        return store.getAll().thenApply(entries -> entries.entrySet().stream()
                .map(entry -> toReplicationInfo(
                        entry.getKey(),
                        entry.getValue(),
                        null
                ))
                .collect(toSet())
        );
    }

    @Override
    public CompletableFuture<Boolean> flushReplication(String name, Instant timestamp) {
        // Only the flush point changes; the storage listener on the worker sees the new value and
        // flushes the local replication.
        return store.update(name, entry -> entry.toBuilder().flushPoint(timestamp).build(), true);
    }

    @Override
    public CompletableFuture<Void> startAsync(ComponentContext componentContext) {
        // The listener is registered before failover and messaging start, and its handle is kept
        // so stopAsync can dispose it.
        listenerDisposable = store.registerStoreListener(new DcrStorageListenerImpl(nodeName, dcrLocal, store));

        failover.start();
        dcrMessaging.start();

        // The source must be registered before it can be enabled.
        metricManager.registerSource(metricSource);
        metricManager.enable(metricSource);

        return nullCompletedFuture();
    }

    @Override
    public CompletableFuture<Void> stopAsync(ComponentContext componentContext) {
        // compareAndSet lets only the first caller proceed.
        if (!stopGuard.compareAndSet(false, true)) {
            return nullCompletedFuture();
        }

        // The local replications stop before the listener is disposed.
        dcrLocal.stop();
        failover.stop();
        // The field takes whatever Disposable.dispose returns.
        listenerDisposable = Disposable.dispose(listenerDisposable);

        metricManager.unregisterSource(metricSource);

        return nullCompletedFuture();
    }

    /**
     * With no replication nodes requested, this node becomes the worker; otherwise one requested
     * node is picked at random.
     */
    private String chooseWorkerNode(Set<String> replicationNodes) {
        if (replicationNodes.isEmpty()) {
            return nodeName;
        }

        return randomNode(replicationNodes);
    }

    /**
     * The set must not be empty. Example: with three nodes, nextInt(3) yields 0 to 2; a value of 2
     * skips two nodes and returns the third in iteration order.
     */
    private static String randomNode(Set<String> nodes) {
        Random random = ThreadLocalRandom.current();
        int nodesToSkip = random.nextInt(nodes.size());

        Iterator<String> iterator = nodes.iterator();
        for (int i = 0; i < nodesToSkip; i++) {
            iterator.next();
        }

        return iterator.next();
    }

    /**
     * Merges the stored entry with optional live node info; without that info progress is 0, and a
     * stored ExceptionEntry is rebuilt into the reported exception.
     */
    private ReplicationInfo toReplicationInfo(
            String name,
            ReplicationEntry replicationEntry,
            @Nullable ReplicationNodeInfo replicationNodeInfo
    ) {
        ExceptionEntry exceptionEntry = replicationEntry.exceptionEntry();

        return ReplicationInfo.builder()
                .name(name)
                .sourceClusterAddresses(replicationEntry.sourceClusterAddresses())
                .authConfig(AuthConfig.fromEntry(replicationEntry.authConfig()))
                .sslConfig(SslConfig.fromEntry(replicationEntry.sslConfig()))
                .sourceClusterName(replicationEntry.sourceClusterName())
                .targetClusterName(clusterNameFuture.join())

                .workerNodeName(replicationEntry.workerNode())
                .schemaName(replicationEntry.schema())
                .tableStatuses(replicationEntry.tableStatuses())

                .status(replicationEntry.replicationStatus())

                .fstProgress(replicationNodeInfo != null ? replicationNodeInfo.progress() : 0)

                .exception(exceptionEntry != null ? exceptionEntry.buildException() : null)

                .build();
    }

    /**
     * A null config passes through as null; otherwise username and password are copied into the
     * stored entry.
     */
    @Nullable
    private static AuthConfigEntry toAuthConfigEntry(@Nullable AuthConfig authConfig) {
        if (authConfig == null) {
            return null;
        }
        return AuthConfigEntry.builder()
                .username(authConfig.username())
                .password(authConfig.password())
                .build();
    }

    /**
     * A null config passes through as null; otherwise cipher, keystore and truststore settings are
     * copied into the stored entry.
     */
    @Nullable
    private static SslConfigEntry toSslConfigEntry(@Nullable SslConfig sslConfig) {
        if (sslConfig == null) {
            return null;
        }

        return SslConfigEntry.builder()
                .ciphers(sslConfig.ciphers())
                .keyStorePath(sslConfig.keyStorePath())
                .keyStorePassword(sslConfig.keyStorePassword())
                .trustStorePath(sslConfig.trustStorePath())
                .trustStorePassword(sslConfig.trustStorePassword())
                .build();
    }

    /**
     * Lets create, start and stop share the client-building code while each produces its own
     * ReplicationException type.
     */
    @FunctionalInterface
    interface ClientExceptionHandler {
        ReplicationException createException(String name, String message, Throwable cause);
    }

    /**
     * Used when connecting fails during createReplication.
     */
    private ReplicationException handleCreateClientException(String name, String message, Throwable cause) {
        return new ReplicationCreationException(message, nodeName, name, cause);
    }

    /**
     * Used when connecting fails during startReplication.
     */
    private ReplicationException handleStartClientException(String name, String message, Throwable cause) {
        return new ReplicationStartupException(message, nodeName, name, cause);
    }

    /**
     * Used when connecting fails during stopReplication.
     */
    private ReplicationException handleStopClientException(String name, String message, Throwable cause) {
        return new ReplicationStopException(message, nodeName, name, cause);
    }

    /**
     * Each string is parsed with QualifiedName.parse; the first one that cannot be parsed throws.
     */
    private static List<QualifiedName> parseTableNames(List<String> tableList) {
        return tableList.stream()
                .map(QualifiedName::parse)
                .collect(toList());
    }

    /**
     * Rebuilds the connection settings from a stored entry, turning the stored auth and SSL
     * entries back into configs; used by start and stop.
     */
    private static CompletableFuture<IgniteClient> buildClient(
            String name,
            ReplicationEntry replicationEntry,
            ClientExceptionHandler errorHandler) {
        return buildClient(
                name,
                replicationEntry.sourceClusterAddresses().toArray(String[]::new),
                AuthConfig.fromEntry(replicationEntry.authConfig()),
                SslConfig.fromEntry(replicationEntry.sslConfig()),
                errorHandler
        );
    }

    /**
     * Takes the connection settings directly from the request; used by create.
     */
    private static CompletableFuture<IgniteClient> buildClient(
            ReplicationOptions options,
            ClientExceptionHandler errorHandler
    ) {
        return buildClient(
                options.name(),
                options.sourceClusterAddresses().toArray(String[]::new),
                options.authConfig(),
                options.sslConfig(),
                errorHandler
        );
    }

    /**
     * A null auth or SSL config is handed to the factory helpers as is. On failure the unwrapped
     * cause is logged and mapped to a ReplicationException thrown inside exceptionally, so the
     * returned future fails with it.
     */
    private static CompletableFuture<IgniteClient> buildClient(
            String name,
            String[] sourceClusterAddresses,
            @Nullable AuthConfig authConfig,
            @Nullable SslConfig sslConfig,
            ClientExceptionHandler errorHandler
    ) {
        return IgniteClient.builder()
                .addresses(sourceClusterAddresses)
                .authenticator(AuthConfig.createAuthenticator(authConfig))
                .ssl(SslConfig.createSslConfiguration(sslConfig))
                .buildAsync()
                .exceptionally(exception -> {
                    Throwable cause = ExceptionUtils.unwrapCause(exception);

                    LOG.error("Failed to create client for replication {}: ", cause, name);
                    throw handleClientException(name, cause, errorHandler);
                });
    }

    /**
     * Error codes are searched in order, invalid credentials first, then SSL configuration; the
     * matching exception's message is used, otherwise the top-level one. The original throwable is
     * always kept as the cause, and messages read "Cannot connect to the source cluster: "
     * followed by that message.
     */
    private static ReplicationException handleClientException(
            String name,
            Throwable throwable,
            ClientExceptionHandler errorHandler
    ) {
        String prefix = "Cannot connect to the source cluster";
        Throwable cause = findErrorByCode(ErrorGroups.Authentication.INVALID_CREDENTIALS_ERR, throwable);

        if (cause != null) {
            return errorHandler.createException(name, prefix + ": " + cause.getMessage(), throwable);
        }

        cause = findErrorByCode(ErrorGroups.Client.CLIENT_SSL_CONFIGURATION_ERR, throwable);

        if (cause != null) {
            return errorHandler.createException(name, prefix + ": " + cause.getMessage(), throwable);
        }

        return errorHandler.createException(name, prefix + ": " + throwable.getMessage(), throwable);
    }

    /**
     * Walks the cause chain from ex and returns the first IgniteException whose code equals the
     * given one, or null when the chain ends with no match.
     */
    @Nullable
    private static Throwable findErrorByCode(int code, @Nullable Throwable ex) {
        if (ex != null) {
            if (ex instanceof IgniteException) {
                IgniteException igniteException = (IgniteException) ex;
                if (igniteException.code() == code) {
                    return ex;
                }
            }

            return findErrorByCode(code, ex.getCause());
        }

        return null;
    }

    /**
     * A null list fails with ReplicationNoSourceTablesException; otherwise each name must exist on
     * the source cluster.
     */
    private static CompletableFuture<List<QualifiedName>> validateSourceTables(
            IgniteClient client,
            @Nullable List<QualifiedName> tableNames,
            String workerNode) {
        if (tableNames == null) {
            return CompletableFuture.failedFuture(new ReplicationNoSourceTablesException("No tables to replicate.", workerNode));
        }

        return validateTables(
                client.tables(),
                tableNames,
                missedTablesStr -> new ReplicationNoSourceTableException(
                        format("Tables %s does not exist on the source side.", missedTablesStr),
                        workerNode,
                        missedTablesStr
                )
        );
    }

    /**
     * Same check as on the source, but against this node's tables, failing with
     * ReplicationSchemaSyncException.
     */
    private CompletableFuture<List<QualifiedName>> validateTargetTables(List<QualifiedName> tableNames) {
        return validateTables(
                tables,
                tableNames,
                missedTablesStr -> new ReplicationSchemaSyncException(
                        format("Tables %s does not exist on the target side.", missedTablesStr),
                        nodeName,
                        missedTablesStr
                )
        );
    }

    /**
     * All lookups run at once and the missing names are collected; the result is the input list
     * when every table is found. An empty list completes at once with that empty list.
     */
    private static CompletableFuture<List<QualifiedName>> validateTables(
            IgniteTables tables,
            List<QualifiedName> tableNames,
            Function<String, RuntimeException> error
    ) {
        // Synchronized because the lookup callbacks can complete on different threads; the order
        // of missing names follows completion order.
        List<QualifiedName> missedTables = Collections.synchronizedList(new ArrayList<>());

        // If any lookup itself fails, allOf fails with that error and no missing-table message is
        // built.
        return CompletableFuture.allOf(tableNames.stream()
                        .map(tableName ->
                                tables.tableAsync(tableName)
                                        .thenAccept(table -> {
                                            if (table == null) {
                                                missedTables.add(tableName);
                                            }
                                        })
                        )
                        .toArray(CompletableFuture[]::new)
                )
                .thenApply(unused -> {
                    // Example: two missing tables give their canonical names joined by a comma,
                    // passed to the error factory and thrown from the future.
                    if (!missedTables.isEmpty()) {
                        String missedTablesStr = missedTables.stream()
                                .map(QualifiedName::toCanonicalForm)
                                .collect(joining(","));
                        throw error.apply(missedTablesStr);
                    }

                    return tableNames;
                });
    }
}
