/*
 * Checks that the licence manager refuses to apply a licence whose signature it cannot verify, on
 * a registry holding only the licence root. The manager is wired to that root, an empty logical
 * topology, a cluster stopper that does nothing and the test's own scheduler. A LICENSE_APPLIED
 * listener records every licence applied. After start the registry is given a licence with a
 * made-up signature, and the record must stay empty.
 */
package org.renvano.internal.license;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.typesafe.config.ConfigFactory;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.RootKey;
import org.apache.ignite3.configuration.annotation.ConfigurationType;
import org.apache.ignite3.internal.cluster.management.ClusterStopper;
import org.apache.ignite3.internal.cluster.management.topology.LogicalTopology;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.configuration.hocon.HoconConverter;
import org.apache.ignite3.internal.manager.ComponentContext;
import org.apache.ignite3.internal.util.CompletableFutures;
import org.junit.jupiter.api.Test;
import org.renvano.internal.license.configuration.LicenseConfiguration;
import org.renvano.internal.license.event.LicenseEvent;
import org.renvano.internal.license.event.LicenseEventParameters;

class GridLicenseManagerTest {
    /** Even with the validators left out, the manager applies no licence whose signature it cannot verify. */
    @Test
    void unverifiedLicenceIsNotApplied() {
        // Overrides only the type and the root keys, so nothing beyond the licence root comes from
        // this module.
        ConfigurationModule rootOnly = new ConfigurationModule() {
            @Override
            public ConfigurationType type() {
                return ConfigurationType.DISTRIBUTED;
            }

            @Override
            public Collection<RootKey<?, ?>> rootKeys() {
                return Set.of(LicenseConfiguration.KEY);
            }
        };
        ConfigurationRegistry registry = new ConfigurationRegistry(List.of(rootOnly));
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The stopper's action is empty, so a refused licence cannot stop anything during the
        // test.
        GridLicenseManager manager = new GridLicenseManager(registry.getConfiguration(LicenseConfiguration.KEY),
                new LogicalTopology(), new ClusterStopper(() -> { }), scheduler);
        // A thread-safe list, as the listener may be called from a thread other than the test's.
        List<LicenseEventParameters> applied = new CopyOnWriteArrayList<>();
        // Registered before start so that no applied licence goes unrecorded.
        manager.listen(LicenseEvent.LICENSE_APPLIED, (LicenseEventParameters p) -> {
            applied.add(p);
            return CompletableFutures.falseCompletedFuture();
        });
        manager.startAsync(new ComponentContext()).join();
        try {
            // The signature is well-formed hexadecimal, but nothing here can verify it.
            registry.initializeWith(HoconConverter.hoconSource(ConfigFactory.parseString(
                    "license { content = \"features = [SNAPSHOTS]\", signature = \"0a1b\" }").root()));
            assertEquals(List.of(), applied);
        } finally {
            // Stopped in finally so the manager and scheduler end even when the assertion fails.
            manager.stopAsync(new ComponentContext()).join();
            scheduler.shutdownNow();
        }
    }
}
