/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util.subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;
import java.util.function.Function;

/** Collects the mapped items of a publisher into a list. */
public class ListAccumulator<T, R> {
    private final Function<T, R> mapper;

    public ListAccumulator(Function<T, R> mapper) {
        this.mapper = mapper;
    }

    /** A subscriber that requests every item and completes the future with the list, or with the error. */
    public Flow.Subscriber<T> toSubscriber(CompletableFuture<List<R>> result) {
        List<R> list = new ArrayList<>();

        return new Flow.Subscriber<>() {
            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(T item) {
                try {
                    list.add(mapper.apply(item));
                } catch (Throwable e) {
                    result.completeExceptionally(e);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                result.completeExceptionally(throwable);
            }

            @Override
            public void onComplete() {
                result.complete(list);
            }
        };
    }
}
