package org.renvano.internal.eventlog.api;

import java.util.Arrays;

import org.apache.ignite3.internal.eventlog.event.EventTypeRegistry;

/**
 * RenvaNo event types.
 */
public enum RenvaNoEventType {
    USER_AUTHORIZATION_SUCCESS,
    USER_AUTHORIZATION_FAILURE;

    static {
        // Every constant is registered by name when the class is initialized. initialize() exists
        // only to trigger this.
        Arrays.stream(values()).forEach(e -> EventTypeRegistry.register(e.name()));
    }

    /**
     * Fake method to be able to call static initializer from other classes.
     */
    public static void initialize() {}
}
