/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.apache.ignite3.internal.lang.IgniteInternalException;
import org.apache.ignite3.internal.lang.NodeStoppingException;

/** General helpers. */
public final class IgniteUtils {
    private IgniteUtils() {
    }

    /** Capacity of a hash collection that holds {@code expSize} elements without growing. */
    public static int capacity(int expSize) {
        if (expSize < 3) {
            return expSize + 1;
        }
        return (int) (expSize / 0.75f + 1.0f);
    }

    /** A hash map that holds {@code expSize} entries without growing. */
    public static <K, V> HashMap<K, V> newHashMap(int expSize) {
        return new HashMap<>(capacity(expSize));
    }

    /** Runs the action inside the busy lock; fails with NodeStoppingException when the lock is blocked. */
    public static <T> T inBusyLock(IgniteSpinBusyLock busyLock, Supplier<T> action) {
        if (!busyLock.enterBusy()) {
            throw new IgniteInternalException(new NodeStoppingException());
        }
        try {
            return action.get();
        } finally {
            busyLock.leaveBusy();
        }
    }

    /** Runs the action inside the busy lock; a failed future with NodeStoppingException when the lock is blocked. */
    public static <T> CompletableFuture<T> inBusyLockAsync(IgniteSpinBusyLock busyLock, Supplier<CompletableFuture<T>> action) {
        if (!busyLock.enterBusy()) {
            return CompletableFuture.failedFuture(new NodeStoppingException());
        }
        try {
            return action.get();
        } catch (Throwable e) {
            return CompletableFuture.failedFuture(e);
        } finally {
            busyLock.leaveBusy();
        }
    }

    /** Shuts the executor down and waits for it up to the timeout, then interrupts what still runs. */
    public static void shutdownAndAwaitTermination(ExecutorService service, long timeout, TimeUnit unit) {
        if (service == null) {
            return;
        }
        service.shutdown();
        try {
            if (!service.awaitTermination(timeout, unit)) {
                service.shutdownNow();
            }
        } catch (InterruptedException e) {
            service.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /** Deletes a file or a directory with its content; false if there was nothing to delete. */
    public static boolean deleteIfExists(Path path) {
        if (!Files.exists(path)) {
            return false;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(p);
            }
            return true;
        } catch (IOException e) {
            throw new IgniteInternalException(e);
        }
    }

    /** Forces a directory's entries to disk. */
    public static void fsyncDir(Path dir) throws IOException {
        try (FileChannel channel = FileChannel.open(dir, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }
}
