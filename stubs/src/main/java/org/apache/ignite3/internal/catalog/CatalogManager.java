/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.catalog;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.ignite3.internal.catalog.descriptors.CatalogTableDescriptor;
import org.apache.ignite3.internal.catalog.events.CatalogEvent;
import org.apache.ignite3.internal.catalog.events.CatalogEventParameters;
import org.apache.ignite3.internal.event.AbstractEventProducer;
import org.apache.ignite3.internal.hlc.HybridClock;

/** The catalog: a list of versions, each active from the hybrid timestamp it was made at. */
public class CatalogManager extends AbstractEventProducer<CatalogEvent, CatalogEventParameters> implements CatalogService {
    /** Partitions of the default zone. */
    public static final int DEFAULT_PARTITIONS = 25;

    private final HybridClock clock;

    private final List<Catalog> versions = new CopyOnWriteArrayList<>(List.of(Catalog.initial(DEFAULT_PARTITIONS)));

    public CatalogManager(HybridClock clock) {
        this.clock = clock;
    }

    /** Applies the commands together as one new version, or none of them; completes with the new version. */
    public CompletableFuture<Integer> execute(List<CatalogCommand> commands) {
        Catalog previous;
        Catalog next;
        synchronized (this) {
            previous = versions.get(versions.size() - 1);
            next = previous;
            try {
                for (CatalogCommand command : commands) {
                    next = command.apply(next);
                }
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
            // The new version is active from the current clock time, with no delay, unlike the
            // platform, which makes a version active only after a configured delay.
            next = next.withVersion(previous.version() + 1, clock.nowLong());
            versions.add(next);
        }
        for (CatalogTableDescriptor table : previous.tables()) {
            if (next.table(table.id()) == null) {
                fireEvent(CatalogEvent.TABLE_DROP, new CatalogEventParameters(next.version(), table.id())).join();
            }
        }
        for (CatalogTableDescriptor table : next.tables()) {
            CatalogTableDescriptor old = previous.table(table.id());
            if (old == null) {
                fireEvent(CatalogEvent.TABLE_CREATE, new CatalogEventParameters(next.version(), table.id())).join();
            } else if (!old.name().equals(table.name()) || old.locked() != table.locked()) {
                fireEvent(CatalogEvent.TABLE_ALTER, new CatalogEventParameters(next.version(), table.id())).join();
            }
        }
        return CompletableFuture.completedFuture(next.version());
    }

    @Override
    public int activeCatalogVersion(long timestamp) {
        int version = 0;
        for (Catalog catalog : versions) {
            if (catalog.time() <= timestamp) {
                version = catalog.version();
            }
        }
        return version;
    }

    @Override
    public int latestCatalogVersion() {
        return versions.size() - 1;
    }

    @Override
    public Catalog catalog(int version) {
        // A version that does not exist throws here, unlike the platform, which gives null.
        return versions.get(version);
    }
}
