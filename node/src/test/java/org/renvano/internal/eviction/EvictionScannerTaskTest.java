/*
 * Tests when the eviction scanner starts, keeps and cancels the eviction task of a storage region.
 * The scanner reads thresholds from the storage profile in the registry and used bytes from the
 * volatile engine's regions. It records each running task in the shared tasks map by region name.
 * Each test changes the profile, runs the scanner once and inspects that map. Used bytes stay as
 * measured in setup because no queued task ever runs.
 */
package org.renvano.internal.eviction;

import static org.apache.ignite3.internal.configuration.hocon.HoconConverter.hoconSource;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.typesafe.config.ConfigFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.ignite3.internal.catalog.CatalogManager;
import org.apache.ignite3.internal.catalog.commands.ColumnParams;
import org.apache.ignite3.internal.catalog.commands.CreateTableCommand;
import org.apache.ignite3.internal.configuration.ConfigurationRegistry;
import org.apache.ignite3.internal.hlc.HybridClock;
import org.apache.ignite3.internal.hlc.HybridClockImpl;
import org.apache.ignite3.internal.replicator.ReplicaManager;
import org.apache.ignite3.internal.schema.row.RowAssembler;
import org.apache.ignite3.internal.storage.configurations.StorageConfiguration;
import org.apache.ignite3.internal.storage.configurations.StorageConfigurationModule;
import org.apache.ignite3.internal.storage.pagememory.VolatilePageMemoryStorageEngine;
import org.apache.ignite3.internal.table.TableViewInternal;
import org.apache.ignite3.internal.table.distributed.TableManager;
import org.apache.ignite3.sql.ColumnType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.renvano.internal.eviction.task.EvictionTaskFactory;

/**
 * The scanner's rules on a region "default" holding 10 rows. The executor is held busy, so a submitted task waits
 * queued and the test sees the scanner's decisions alone.
 */
class EvictionScannerTaskTest {
    private final ConfigurationRegistry config = new ConfigurationRegistry(List.of(new StorageConfigurationModule()));

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Never counted down: the blocking job ends only when shutdownNow interrupts its await.
     */
    private final CountDownLatch hold = new CountDownLatch(1);

    /**
     * Shared with the scanner, which puts and removes entries keyed by region name; the tests only
     * read it.
     */
    private final Map<String, EvictionTaskWrapper> tasks = new HashMap<>();

    private EvictionScannerTask scanner;

    private long usedBytes;

    @BeforeEach
    void fillRegion() throws Exception {
        // Set before the engine is built, so the region starts with volatile storage and RANDOM
        // eviction.
        profile("engine = volatile, eviction.mode = RANDOM");
        HybridClock clock = new HybridClockImpl();
        CatalogManager catalog = new CatalogManager(clock);
        TableManager tables = new TableManager(catalog, new ReplicaManager(), clock);
        VolatilePageMemoryStorageEngine engine = new VolatilePageMemoryStorageEngine(
                config.getConfiguration(StorageConfiguration.KEY), catalog, tables);
        scanner = new EvictionScannerTask(executor, tasks, engine, new EvictionTaskFactory(engine, clock));

        catalog.execute(List.of(new CreateTableCommand("PUBLIC", "T",
                List.of(ColumnParams.builder().name("ID").type(ColumnType.INT32).build()), List.of("ID")))).join();
        TableViewInternal table = tables.cachedTable(catalog.catalog(catalog.latestCatalogVersion()).table("PUBLIC", "T").id());
        for (int i = 0; i < 10; i++) {
            table.upsert(new RowAssembler(table.schemaView().lastKnownSchema(), -1).appendValue(i).build());
        }
        // Measured before the blocking job is submitted; it is the base for every threshold below.
        usedBytes = engine.regions().get("default").getUsedBytes();
        // Submitted last, so it takes the only worker and every task the scanner submits stays
        // queued.
        executor.submit(() -> {
            hold.await();
            return null;
        });
    }

    @AfterEach
    void stopExecutor() {
        executor.shutdownNow();
    }

    @Test
    void taskStartsWhenUsedBytesReachTheThresholdAsASizeOrAPercentageAndIsCancelledUnderIt() {
        // A threshold equal to the used bytes already starts a task.
        profile("eviction.threshold = " + usedBytes);
        scanner.run();
        EvictionTaskWrapper task = tasks.get("default");
        // A second run with the threshold still reached keeps the same wrapper.
        scanner.run();
        assertSame(task, tasks.get("default"));

        // One byte above the used bytes cancels the task and removes its entry.
        profile("eviction.threshold = " + (usedBytes + 1));
        scanner.run();
        assertTrue(task.isCancelled() && tasks.isEmpty());

        // A percentage is taken of maxSize. With used bytes of 1000, maxSize is 4000 and 26 % is
        // 1040, above the used bytes, so no task starts.
        profile("maxSize = " + 4 * usedBytes + ", eviction.threshold = \"26%\"");
        scanner.run();
        assertTrue(tasks.isEmpty());

        // maxSize from the change before still applies: 25 % of 4000 is 1000, which the used bytes
        // reach.
        profile("eviction.threshold = \"25%\"");
        scanner.run();
        assertTrue(tasks.containsKey("default"));
    }

    @Test
    void disabledModeCancelsTheTaskAndAnUnknownModeStartsNone() {
        // A threshold of 1 byte is reached by any filled region.
        profile("eviction.threshold = 1");
        scanner.run();
        EvictionTaskWrapper task = tasks.get("default");

        profile("eviction.mode = DISABLED");
        scanner.run();
        assertTrue(task.isCancelled() && tasks.isEmpty());

        // The misspelt mode goes through change without error and starts no task.
        profile("eviction.mode = DISABLE");
        scanner.run();
        assertTrue(tasks.isEmpty());
    }

    /** Changes the storage profile "default", the profile of new tables. */
    private void profile(String hocon) {
        // The change is joined, so the next scanner run sees the new values.
        config.change(hoconSource(ConfigFactory.parseString("storage.profiles.default {" + hocon + "}").root())).join();
    }
}
