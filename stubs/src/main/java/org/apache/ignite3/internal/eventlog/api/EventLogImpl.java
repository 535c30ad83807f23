/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.eventlog.api;

import org.apache.ignite3.internal.eventlog.event.EventTypeRegistry;
import org.apache.ignite3.internal.logger.IgniteLogger;
import org.apache.ignite3.internal.logger.Loggers;

/** The node's event log: writes each event to the log named {@code EventLog}. */
public class EventLogImpl implements EventLog {
    private static final IgniteLogger LOG = Loggers.forName("EventLog");

    @Override
    public void log(Event event) {
        if (!EventTypeRegistry.contains(event.type())) {
            throw new IllegalArgumentException("Unknown event type: " + event.type());
        }
        // Unlike Ignite's configured channels and sinks, every event goes to this logger.
        LOG.info("{}", event);
    }
}
