/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.manager;

import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;

/** What a component gets at start and stop. */
public class ComponentContext {
    private final Executor executor;

    public ComponentContext() {
        this(ForkJoinPool.commonPool());
    }

    public ComponentContext(Executor executor) {
        this.executor = executor;
    }

    /** Executor for the component's start and stop work. */
    public Executor executor() {
        return executor;
    }
}
