/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.util.subscription;

import java.util.List;
import java.util.concurrent.Flow;

/** Publishes the items of a list to each subscriber, as far as it requests them, then completes. */
public class ListPublisher<T> implements Flow.Publisher<T> {
    private final List<T> items;

    public ListPublisher(List<T> items) {
        this.items = List.copyOf(items);
    }

    @Override
    public void subscribe(Flow.Subscriber<? super T> subscriber) {
        subscriber.onSubscribe(new Flow.Subscription() {
            private int next;

            private long demand;

            private boolean draining;

            private boolean done;

            @Override
            public synchronized void request(long n) {
                demand = demand + n < 0 ? Long.MAX_VALUE : demand + n;
                if (draining) {
                    return;
                }
                draining = true;
                while (!done && demand > 0 && next < items.size()) {
                    demand--;
                    subscriber.onNext(items.get(next++));
                }
                if (!done && next == items.size()) {
                    done = true;
                    subscriber.onComplete();
                }
                draining = false;
            }

            @Override
            public synchronized void cancel() {
                done = true;
            }
        });
    }
}
