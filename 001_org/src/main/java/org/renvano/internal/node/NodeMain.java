/*
 * Runs a single node from a HOCON file, or from node.conf on the classpath. It sorts the loaded
 * configuration modules into node-local and cluster-wide registries and rejects roots that neither
 * knows. It then builds the host platform's parts and the program's components and starts the
 * components one by one in list order. After that it applies the cluster roots and joins the
 * one-node cluster, and last it starts a Micronaut REST server from the beans and security
 * gathered along the way. startComponents fills the shared fields (components, restBeans,
 * restSecurity) that start and stop then read. stop runs at most once, closing REST first and then
 * the components in reverse order.
 */
package org.renvano.internal.node;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;

import io.micronaut.context.ApplicationContext;
import io.micronaut.runtime.server.EmbeddedServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.cluster.management.ClusterManagementGroupManager;
import org.apache.ignite3.internal.cluster.management.ClusterStopper;
import org.apache.ignite3.internal.cluster.management.raft.ClusterJoin;
import org.apache.ignite3.internal.cluster.management.raft.ClusterStateStorageManager;
import org.apache.ignite3.internal.cluster.management.topology.LogicalTopology;
import org.apache.ignite3.internal.cluster.management.topology.api.LogicalNode;
import org.apache.ignite3.internal.cluster.management.topology.api.NodeSystemAttributes;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.configuration.hocon.HoconConverter;
import org.apache.ignite3.internal.eventlog.api.EventLogImpl;
import org.apache.ignite3.internal.failure.FailureProcessor;
import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.hlc.HybridClockImpl;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.manager.IgniteComponent;
import org.apache.ignite3.internal.metastorage.impl.MetaStorageManagerImpl;
import org.apache.ignite3.internal.network.ClusterService;
import org.apache.ignite3.internal.network.ClusterNodeImpl;
import org.apache.ignite3.internal.network.MessagingService;
import org.apache.ignite3.internal.network.serialization.MessageSerializationRegistry;
import org.apache.ignite3.internal.raft.storage.LogStorageFactory;
import org.apache.ignite3.internal.replicator.ReplicaManager;
import org.apache.ignite3.internal.rest.ResourceHolder;
import org.apache.ignite3.internal.rest.authentication.RestSecurity;
import org.apache.ignite3.internal.schema.configuration.StorageUpdateConfiguration;
import org.apache.ignite3.internal.security.authentication.AuthenticationManagerImpl;
import org.apache.ignite3.internal.security.authentication.basic.BasicAuthenticator;
import org.apache.ignite3.internal.security.configuration.BasicAuthenticationProviderConfigurationSchema;
import org.apache.ignite3.internal.security.configuration.BasicAuthenticationProviderView;
import org.apache.ignite3.internal.security.configuration.SecurityConfiguration;
import org.apache.ignite3.internal.sql.engine.exec.query.CopyHandlerModule;
import org.apache.ignite3.internal.storage.configurations.StorageConfiguration;
import org.apache.ignite3.internal.storage.pagememory.VolatilePageMemoryStorageEngine;
import org.apache.ignite3.internal.table.distributed.TableManager;
import org.apache.ignite3.internal.table.distributed.schema.SchemaSyncService;
import org.apache.ignite3.internal.vault.VaultManager;
import org.apache.ignite3.network.ClusterNode;
import org.renvano.internal.encryption.EncryptionConfigurationVault;
import org.renvano.internal.encryption.EncryptionManagerImpl;
import org.renvano.internal.encryption.configuration.EncryptionConfiguration;
import org.renvano.internal.eventlog.api.RenvaNoEventType;
import org.renvano.internal.eviction.EvictionManager;
import org.renvano.internal.eviction.configuration.EvictionConfiguration;
import org.renvano.internal.eviction.task.EvictionTaskFactory;
import org.renvano.internal.license.GridLicenseManager;
import org.renvano.internal.license.LicenseFeatureCheckerImpl;
import org.renvano.internal.license.LicenseValidationManager;
import org.renvano.internal.license.configuration.LicenseConfiguration;
import org.renvano.internal.license.event.LicenseEvent;
import org.renvano.internal.rbac.Rbac;
import org.renvano.internal.rbac.password.PasswordEncoderRegistry;
import org.renvano.internal.rbac.password.PasswordEncoding;
import org.renvano.internal.security.ldap.LdapAuthenticator;
import org.renvano.internal.security.ldap.client.LdapClient;
import org.renvano.internal.security.ldap.configuration.LdapAuthenticationProviderConfigurationSchema;
import org.renvano.internal.security.ldap.configuration.LdapAuthenticationProviderView;
import org.renvano.internal.snapshots.LicensedSnapshotFacade;
import org.renvano.internal.snapshots.SnapshotFacade;
import org.renvano.internal.snapshots.SnapshotManager;
import org.renvano.internal.snapshots.SnapshotsFileSystem;
import org.jetbrains.annotations.TestOnly;

/**
 * Starts one node: reads its configuration file, creates the host platform's parts and the program's components,
 * starts them and serves the REST API. Arguments: [configuration file] [REST port] [work directory].
 */
public final class NodeMain {
    private static final IgniteLogger LOG = Loggers.forClass(NodeMain.class);

    /** Default REST port. */
    public static final int DEFAULT_PORT = 10300;

    /** Name of this node in its one-node cluster. */
    public static final String NODE_NAME = "node1";

    /**
     * Components in start order; stop walks a reversed copy, and component() searches it front to
     * back.
     */
    private final List<IgniteComponent> components = new ArrayList<>();

    /**
     * The same context is passed to every startAsync and stopAsync call.
     */
    private final ComponentContext componentContext = new ComponentContext();

    /**
     * stop can be reached from the shutdown hook, from the failure and cluster stoppers, and from
     * start's failure path; this flag lets only the first call do the work.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    /**
     * Handed to the license manager; shut down only after every component has stopped.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /** Beans that the REST controllers get in their constructors. */
    private final List<Object> restBeans = new ArrayList<>();

    /** Sign-in and access rule of the REST server. */
    private RestSecurity restSecurity;

    /**
     * Set in startComponents and shared by the license-applied listener and the licensed snapshot
     * facade.
     */
    private LicenseFeatureCheckerImpl licenseFeatureChecker;

    private CatalogManager catalogManager;

    private TableManager tableManager;

    private CopyHandlerModule copyHandler;

    private LogicalTopology logicalTopology;

    private MetaStorageManagerImpl metaStorageManager;

    /**
     * Stays null if start fails before the REST context is built; stop checks for that.
     */
    private ApplicationContext rest;

    /**
     * Instances come only from start, so the fields are always filled by startComponents.
     */
    private NodeMain() {
    }

    public static void main(String[] args) {
        NodeMain node = start(args);
        // The hook is registered only after start returns; if start throws, it has already stopped
        // the node itself.
        Runtime.getRuntime().addShutdownHook(new Thread(node::stop, "node-stop"));
    }

    /** Starts a node with the arguments of {@link #main}. */
    public static NodeMain start(String... args) {
        // With a path argument the file must exist, because setAllowMissing(false) makes parsing
        // fail otherwise. resolve() substitutes references before any root is read.
        Config config = args.length > 0
                ? ConfigFactory.parseFile(new File(args[0]), ConfigParseOptions.defaults().setAllowMissing(false)).resolve()
                : ConfigFactory.parseResources("node.conf").resolve();
        // A malformed port throws NumberFormatException before any node exists, so there is
        // nothing to stop.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        // The default "work" is a relative path, taken against the process's current directory.
        Path workDir = Path.of(args.length > 2 ? args[2] : "work");

        NodeMain node = new NodeMain();
        // Any RuntimeException from here stops whatever was created and is then rethrown to the
        // caller.
        try {
            // Must come before the REST builder, because it fills restBeans and restSecurity,
            // which the builder reads.
            node.startComponents(config, workDir);
            // Started without Micronaut's own shutdown hook: the node's hook stops the server with the components.
            node.rest = ApplicationContext.builder()
                    .properties(Map.of("micronaut.server.port", port))
                    .singletons(node.restBeans.toArray())
                    .beanDefinitions(node.restSecurity.beanDefinition())
                    .start();
            // The embedded server is started explicitly once the context is up.
            node.rest.getBean(EmbeddedServer.class).start();
        } catch (RuntimeException e) {
            node.stop();
            throw e;
        }
        LOG.info("Node started, REST port {}", port);
        return node;
    }

    private void startComponents(Config config, Path workDir) {
        // The configuration: node-local roots apply at once, cluster-wide roots once the components have started.
        List<ConfigurationModule> modules = ServiceLoader.load(ConfigurationModule.class).stream()
                .map(ServiceLoader.Provider::get).collect(Collectors.toList());
        // A module goes to the registry matching its type; modules of any other type are dropped.
        ConfigurationRegistry nodeConfig = registry(modules, ConfigurationType.LOCAL);
        ConfigurationRegistry clusterConfig = registry(modules, ConfigurationType.DISTRIBUTED);
        // Every top-level key of the file must be a root of one of the two registries. Example:
        // keys license and x, where only license is known, fail with "Unknown configuration roots:
        // [x]".
        Set<String> unknown = new HashSet<>(config.root().keySet());
        unknown.removeAll(nodeConfig.rootNames());
        unknown.removeAll(clusterConfig.rootNames());
        if (!unknown.isEmpty()) {
            throw new IllegalArgumentException("Unknown configuration roots: " + unknown);
        }
        // Local roots get their values now, so the components built below can read them. Cluster
        // roots wait until the components have started.
        nodeConfig.initializeWith(HoconConverter.hoconSource(config.root()));

        // The host platform's parts for one node.
        ClusterNode thisNode = new ClusterNodeImpl(UUID.randomUUID().toString(), NODE_NAME);
        // One instance is shared by license validation, the license manager and snapshots.
        logicalTopology = new LogicalTopology();
        HybridClock clock = new HybridClockImpl();
        // The stop runs on a new thread, so a component reporting a failure does not wait on stop,
        // which joins every component's stop.
        Runnable nodeStopper = () -> new Thread(this::stop, "node-stop").start();
        // The failure processor and the cluster stopper share the same stopper.
        FailureProcessor failureProcessor = new FailureProcessor(nodeStopper);
        ClusterStopper clusterStopper = new ClusterStopper(nodeStopper);
        VaultManager vault = new VaultManager();
        // Gets the cluster registry together with the raw file root.
        ClusterManagementGroupManager cmgMgr = new ClusterManagementGroupManager(clusterConfig, config.root());

        // The program's components, in start order.
        licenseFeatureChecker = new LicenseFeatureCheckerImpl();
        // Not added to components, so it is neither started nor stopped here; it is used for the
        // join at the end.
        LicenseValidationManager validationManager =
                new LicenseValidationManager(new ClusterStateStorageManager(), logicalTopology);
        // Reads the license root of the cluster registry, which is given values only after all
        // components have started.
        GridLicenseManager licenseManager = new GridLicenseManager(
                clusterConfig.getConfiguration(LicenseConfiguration.KEY), logicalTopology, clusterStopper, scheduler);
        // Both the feature checker and the join validation are told about each license that
        // becomes the current one.
        licenseManager.listen(LicenseEvent.LICENSE_APPLIED, licenseFeatureChecker);
        licenseManager.listen(LicenseEvent.LICENSE_APPLIED, validationManager);
        components.add(licenseManager);
        // Runs before the event log and Rbac are created.
        RenvaNoEventType.initialize();
        SecurityConfiguration security = clusterConfig.getConfiguration(SecurityConfiguration.KEY);
        Rbac rbac = new Rbac(security, new EventLogImpl());
        components.add(rbac);
        // Maps a stored encoding name to its encoder; PasswordEncoding.valueOf throws
        // IllegalArgumentException on an unknown name.
        BasicAuthenticator.PasswordMatcher passwords = (encoding, raw, stored) ->
                PasswordEncoderRegistry.DEFAULT.passwordEncoder(PasswordEncoding.valueOf(encoding)).match(raw, stored);
        // The role management object becomes a REST bean that controllers get in their
        // constructors.
        restBeans.add(rbac.roleManagement());
        // One authenticator factory per provider type: basic providers use the password matcher
        // above, and LDAP providers get a client built from the same provider view.
        restSecurity = new RestSecurity(new AuthenticationManagerImpl(security, Map.of(
                BasicAuthenticationProviderConfigurationSchema.TYPE,
                provider -> new BasicAuthenticator((BasicAuthenticationProviderView) provider, passwords),
                LdapAuthenticationProviderConfigurationSchema.TYPE,
                provider -> new LdapAuthenticator(new LdapClient((LdapAuthenticationProviderView) provider),
                        (LdapAuthenticationProviderView) provider))), security);
        // Failures are reported to the failure processor, which stops the node.
        EncryptionManagerImpl encryptionManager = new EncryptionManagerImpl(
                clusterConfig.getConfiguration(EncryptionConfiguration.KEY), failureProcessor);
        components.add(encryptionManager);
        // The vault gets a supplier of fresh super roots from the cluster registry, along with the
        // registry itself.
        components.add(new EncryptionConfigurationVault(encryptionManager, vault, clusterConfig::newSuperRoot, cmgMgr,
                new LogStorageFactory(), clusterConfig));
        // The cluster management group's raft group starts once the vault listens to it.
        components.add(cmgMgr);

        // Message serializers come from initializers found through ServiceLoader.
        MessageSerializationRegistry serializationRegistry = MessageSerializationRegistry.withServiceLoadedInitializers();
        ClusterService clusterService = new ClusterService(thisNode, new MessagingService(thisNode, serializationRegistry));
        // Created in dependency order: the table manager needs the catalog, the replica manager
        // and the clock. Only the meta storage among these four is added to components and so
        // started and stopped here.
        metaStorageManager = new MetaStorageManagerImpl(NODE_NAME, clock);
        catalogManager = new CatalogManager(clock);
        ReplicaManager replicaManager = new ReplicaManager();
        tableManager = new TableManager(catalogManager, replicaManager, clock);
        components.add(metaStorageManager);
        // Eviction runs a task per region over the limit, until cancelled: a pool that grows with the regions.
        VolatilePageMemoryStorageEngine storageEngine = new VolatilePageMemoryStorageEngine(
                nodeConfig.getConfiguration(StorageConfiguration.KEY), catalogManager, tableManager);
        // The eviction manager gets a cached pool for its tasks and a single-thread scheduled
        // executor, plus the task factory over the same storage engine.
        components.add(new EvictionManager(NODE_NAME, nodeConfig.getConfiguration(EvictionConfiguration.KEY), storageEngine,
                Executors.newCachedThreadPool(), Executors.newSingleThreadScheduledExecutor(),
                new EvictionTaskFactory(storageEngine, clock)));
        // The snapshot directory is created under the work directory before the manager is built,
        // and an IOException becomes UncheckedIOException.
        components.add(new SnapshotManager(clusterService, metaStorageManager, catalogManager, tableManager, logicalTopology,
                new SchemaSyncService(), replicaManager, clock, new SnapshotsFileSystem(createDirectories(workDir.resolve("snapshots"))),
                clusterConfig.getConfiguration(StorageUpdateConfiguration.KEY)));
        // REST controllers reach snapshots only through this wrapper, which consults the license
        // feature checker.
        restBeans.add(new LicensedSnapshotFacade(new SnapshotFacade(clusterService, metaStorageManager, clock), licenseFeatureChecker));
        // The host's SQL engine hands its COPY commands to the handler that it finds with ServiceLoader.
        copyHandler = ServiceLoader.load(CopyHandlerModule.class).findFirst().orElseThrow();

        // Components start strictly one after another, each join waiting for the previous start to
        // finish. A failed start surfaces as a RuntimeException in start's catch block.
        for (IgniteComponent component : components) {
            component.startAsync(componentContext).join();
        }
        // Cluster roots get their values only after every component's start has completed.
        clusterConfig.initializeWith(HoconConverter.hoconSource(config.root()));

        // The node joins its one-node cluster through the join validation.
        ClusterJoin.join(validationManager, new LogicalNode(thisNode, NodeSystemAttributes.ofThisJvm()));
    }

    /**
     * Returns the directory path so the call can be used inline; an IOException is rethrown
     * unchecked.
     */
    private static Path createDirectories(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds a registry from the modules of one configuration type.
     */
    private static ConfigurationRegistry registry(List<ConfigurationModule> modules, ConfigurationType type) {
        return new ConfigurationRegistry(modules.stream().filter(m -> m.type() == type).collect(Collectors.toList()));
    }

    /** The started component of the type. */
    public <T> T component(Class<T> type) {
        // Returns the first listed component of the type and throws NoSuchElementException if none
        // matches. Parts kept outside the list, such as the validation manager, are never found.
        return components.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** The checker of the licence's features, for tests that hand it a licence. */
    @TestOnly
    public LicenseFeatureCheckerImpl licenseFeatureChecker() {
        return licenseFeatureChecker;
    }

    /** The host's catalog, for tests that create tables. */
    @TestOnly
    public CatalogManager catalogManager() {
        return catalogManager;
    }

    /** The host's tables, for tests that write rows. */
    @TestOnly
    public TableManager tableManager() {
        return tableManager;
    }

    /** The COPY handler, for tests and the example that do the SQL engine's part. */
    @TestOnly
    public CopyHandlerModule copyHandler() {
        // Found through ServiceLoader at startup; if no provider exists, start fails with
        // NoSuchElementException.
        return copyHandler;
    }

    /** The logical topology, for tests that make a node join and leave. */
    @TestOnly
    public LogicalTopology logicalTopology() {
        return logicalTopology;
    }

    /** The host's meta storage, for tests that elect its leader again. */
    @TestOnly
    public MetaStorageManagerImpl metaStorageManager() {
        return metaStorageManager;
    }

    /** Stops the REST server and the components in reverse order. */
    public void stop() {
        // The first caller wins; any later call returns at once, even while that first stop is
        // still running.
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        // Resource holders release their resources before the server stops and the context closes.
        if (rest != null) {
            rest.getBeansOfType(ResourceHolder.class).forEach(ResourceHolder::cleanResources);
            rest.getBean(EmbeddedServer.class).stop();
            rest.close();
        }
        // Reversing a copy keeps the components list in start order for component().
        List<IgniteComponent> reversed = new ArrayList<>(components);
        Collections.reverse(reversed);
        // Every component gets beforeNodeStop before any of them is stopped.
        reversed.forEach(IgniteComponent::beforeNodeStop);
        for (IgniteComponent component : reversed) {
            // A failure to stop one component is logged, and the remaining components are still
            // stopped.
            try {
                component.stopAsync(componentContext).join();
            } catch (RuntimeException e) {
                LOG.error("Failed to stop a component", e);
            }
        }
        // Pending scheduled tasks are dropped only after all components have stopped.
        scheduler.shutdownNow();
        LOG.info("Node stopped");
    }
}
