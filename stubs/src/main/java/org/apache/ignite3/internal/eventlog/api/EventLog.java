/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.eventlog.api;

/** Where the node writes the events of its users' actions. */
@FunctionalInterface
public interface EventLog {
    /** Writes the event; its type must be registered with the event type registry. */
    void log(Event event);
}
