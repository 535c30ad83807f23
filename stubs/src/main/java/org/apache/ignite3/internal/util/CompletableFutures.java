/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Completed futures and helpers. */
public final class CompletableFutures {
    private static final CompletableFuture<?> NULL = CompletableFuture.completedFuture(null);

    private static final CompletableFuture<Boolean> TRUE = CompletableFuture.completedFuture(true);

    private static final CompletableFuture<Boolean> FALSE = CompletableFuture.completedFuture(false);

    private CompletableFutures() {
    }

    @SuppressWarnings("unchecked")
    public static <T> CompletableFuture<T> nullCompletedFuture() {
        return (CompletableFuture<T>) NULL;
    }

    public static CompletableFuture<Boolean> trueCompletedFuture() {
        return TRUE;
    }

    public static CompletableFuture<Boolean> falseCompletedFuture() {
        return FALSE;
    }

    public static <T> CompletableFuture<List<T>> emptyListCompletedFuture() {
        return CompletableFuture.completedFuture(List.of());
    }

    /** Completes with the results of all futures, in their order, once all complete. */
    public static <T> CompletableFuture<List<T>> allOfToList(Collection<CompletableFuture<T>> futures) {
        CompletableFuture<?>[] array = futures.toArray(new CompletableFuture<?>[0]);
        return CompletableFuture.allOf(array).thenApply(ignored -> {
            List<T> result = new ArrayList<>(array.length);
            for (CompletableFuture<T> future : futures) {
                result.add(future.join());
            }
            return result;
        });
    }

    /** Completes with the results of all futures, in their order, once all complete. */
    @SafeVarargs
    public static <T> CompletableFuture<List<T>> allOfToList(CompletableFuture<T>... futures) {
        return allOfToList(Arrays.asList(futures));
    }
}
